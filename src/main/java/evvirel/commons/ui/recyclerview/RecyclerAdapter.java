/*
 * Keeps its own item list and follows each list edit with the matching RecyclerView notify call.
 * Every adapter callback (ids, view types, holder creation and binding) is delegated to a bound
 * RecyclerDataProcessor, and each one throws IllegalStateException until bindDataProcessor has
 * been called.
 */
package evvirel.commons.ui.recyclerview;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目适配器
 *
 * @param <D> 项目数据类型
 */
public class RecyclerAdapter<D> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to the processor when holders are created, in place of the parent ViewGroup.
     */
    Context mContext = null;

    //项目数据
    private List<D> mData = new ArrayList<>();

    //数据加工器
    private RecyclerDataProcessor<D> mDataProcessor;

    public RecyclerAdapter(Context context) {
        this(context, null);
    }

    public RecyclerAdapter(Context context, List<D> data) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        mContext = context;
        // The caller's list is copied, so later changes to it do not reach the adapter; the 10
        // extra capacity slots leave room for additions.
        if (data != null) {
            mData = new ArrayList<>(data.size() + 10);
            mData.addAll(data);
        }

        // With stable ids on, RecyclerView relies on getItemId, which comes from the processor.
        setHasStableIds(true);
    }

    /**
     * 绑定数据加工器
     */
    public RecyclerAdapter bindDataProcessor(RecyclerDataProcessor<D> processor) {
        if (processor == null) {
            throw new NullPointerException("processor == null");
        }

        mDataProcessor = processor;

        // A full refresh, because ids, view types and bindings may all differ under the new
        // processor.
        notifyDataSetChanged();

        return this;
    }

    /**
     * 设置项目数据
     */
    public void setData(List<D> data) {
        // A null list empties the adapter instead of failing.
        if (data == null) {
            mData = new ArrayList<>();
        } else {
            mData = new ArrayList<>(data.size() + 10);
            mData.addAll(data);
        }

        notifyDataSetChanged();
    }

    public void setData(int location, D data) {
        mData.set(location, data);

        notifyItemChanged(location);
    }

    /**
     * 在最后加入项目数据
     */
    public void addData(D data) {
        mData.add(data);

        notifyItemInserted(mData.size() - 1);
    }

    public void addData(int location, D data) {
        mData.add(location, data);

        notifyItemInserted(location);
    }

    /**
     * 在最后加入项目数据
     */
    public void addData(List<D> data) {
        // The old size is read before addAll so it is the first new index; e.g. 3 items plus 2
        // notifies the range (3, 2).
        int location = mData.size();
        mData.addAll(data);

        notifyItemRangeInserted(location, data.size());
    }

    public void addData(int location, List<D> data) {
        mData.addAll(location, data);

        notifyItemRangeInserted(location, data.size());
    }

    public void removeData(int location) {
        mData.remove(location);

        notifyItemRemoved(location);
    }

    public void removeData(D data) {
        // indexOf finds the first item equal by equals(); an absent item changes nothing and sends
        // no notification.
        int index = mData.indexOf(data);
        if (index != -1) {
            mData.remove(index);

            notifyItemRemoved(index);
        }
    }

    public D queryData(int location) {
        return mData.get(location);
    }

    public int queryData(D data) {
        return mData.indexOf(data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Adapter
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final int getItemCount() {
        return mData.size();
    }

    @Override
    public final long getItemId(int position) {
        // Every adapter callback checks the processor first, so an unbound adapter fails with a
        // message naming bindDataProcessor.
        checkDataProcessor();

        return mDataProcessor.getItemStableId(position, queryData(position));
    }

    private void checkDataProcessor() {
        if (mDataProcessor == null) {
            throw new IllegalStateException("please call RecyclerAdapter.bindDataProcessor(processor) before you use it.");
        }
    }

    @Override
    public final int getItemViewType(int position) {
        checkDataProcessor();

        return mDataProcessor.getItemViewType(position, queryData(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
        checkDataProcessor();

        return mDataProcessor.onCreateViewHolder(mContext, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        checkDataProcessor();

        // The view type is read from the holder, set when it was created, instead of asking the
        // processor again.
        mDataProcessor.onBindViewHolder(vHolder, position, vHolder.getItemViewType(), queryData(position));
    }
}
