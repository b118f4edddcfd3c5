/*
 * Supplies what RecyclerAdapter delegates: holder creation and binding must be implemented, while
 * ids and view types have defaults. RecyclerViewHolder keeps child views by index.
 */
package evvirel.commons.ui.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 项目适配器-可在adapter外实现数据加工项
 *
 * @param <D> 项目数据类型
 */
public abstract class RecyclerDataProcessor<D> {

    public long getItemStableId(int position, D data) {
        if (data != null) {
            // The default id is the object's identity hash, so a replacement object gets a new id
            // even when equal; null items get NO_ID.
            return System.identityHashCode(data);
        }
        return RecyclerView.NO_ID;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(Context context, int viewType);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position, int viewType, D data);

    public int getItemViewType(int position, D data) {
        // Returning 0 for every item gives a single view type.
        return 0;
    }


    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View[] mParams;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * 设置holder携带的参数
         *
         * @param params 参数
         */
        public RecyclerViewHolder setParams(View... params) {
            mParams = params;
            return this;
        }

        /**
         * 获取holder携带的参数
         *
         * @param index index
         * @return 参数
         */
        public View getParam(int index) {
            // mParams is null until setParams is called, and index must fall inside the array
            // given there.
            return mParams[index];
        }
    }
}
