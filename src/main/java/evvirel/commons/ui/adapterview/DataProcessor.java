package evvirel.commons.ui.adapterview;

import android.content.Context;
import android.view.View;

/**
 * 定义一个数据项的处理器: 创建视图, 绑定视图, 返回Id与视图类型.
 * @param <D> 数据项的类型
 */
public abstract class DataProcessor<D> {

    private int mViewTypeCount;

    /**
     * 构造方法
     * 默认不包含其他视图类型
     */
    public DataProcessor() {
        this(1);
    }

    /**
     * @param viewTypeCount 视图类型数量
     */
    public DataProcessor(int viewTypeCount) {
        // Zero or negative counts are rejected, since an adapter needs at least one view type.
        if(viewTypeCount <= 0) {
            throw new IllegalArgumentException("viewTypeCount should great than zero.");
        }
        this.mViewTypeCount = viewTypeCount;
    }

    /**
     * The identity hash of the item, or -1 for null.
     */
    public long getItemStableId(int position, D object) {
        // Uses identity, not equals or hashCode, so equal but distinct items get different ids;
        // identity hashes are not guaranteed to be unique.
        return object != null ? System.identityHashCode(object) : -1;
    }

    public abstract View onCreateView(Context context, int position, D object);

    public abstract void onBindView(Context context, int position, View view, D object);

    /**
     * The returned type must stay below getViewTypeCount(); the default single type is 0.
     */
    public int getItemViewType(int position, D object) {
        return 0;
    }

    public final int getViewTypeCount() {
        return mViewTypeCount;
    }
}
