package evvirel.commons.ui.adapterview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a private list of D; view creation, binding, ids and view types are delegated to
 * the DataProcessor. In loop mode positions are reduced modulo the real count before any list
 * access, except that an insert at the end position appends.
 */
public class GenericAdapter<D> extends BaseAdapter {

    Context mContext = null;
    private List<D> mData = new ArrayList<D>();
    private boolean mIsLoopView = false;
    private DataProcessor<D> mDataProcessor;

    public GenericAdapter(Context context, DataProcessor<D> dataProcessor) {
        this(context, null, dataProcessor);
    }

    /**
     * The list passed in is copied, so later changes to the caller's list do not reach the
     * adapter. A null list leaves the adapter empty.
     */
    public GenericAdapter(Context context, List<D> data, DataProcessor<D> dataProcessor) {
        if (context == null || dataProcessor == null) {
            throw new NullPointerException();
        }
        this.mContext = context;
        this.mDataProcessor = dataProcessor;
        if(data != null) {
            this.mData = new ArrayList<D>(data.size() + 10);
            this.mData.addAll(data);
        }
    }

    /**
     * Unlike setData, this keeps the caller's list itself, so outside changes to it show up
     * without a copy. It does not call notifyDataSetChanged.
     */
    protected void setDataReference(List<D> list) {
        if(list == null) {
            throw new NullPointerException();
        }
        this.mData = list;
    }

    /**
     * 设置数据列表
     * @param data 数据
     */
    public void setData(List<D> data) {
        // A null argument empties the adapter instead of failing. A non-null list is copied with
        // 10 spare slots.
        if(data == null) {
            this.mData = new ArrayList<D>();
        } else {
            this.mData = new ArrayList<D>(data.size() + 10);
            this.mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * 添加一条数据
     * @param object 数据
     */
    public void addData(D object) {
        this.mData.add(object);
        notifyDataSetChanged();
    }

    /**
     * 添加一条数据
     * @param location 我们添加数据的位置
     * @param object 数据
     */
    public void addData(int location, D object) {
        // In loop mode a position past the end maps back onto the list. For example, position 7
        // with 5 items becomes index 2, while position 5 appends.
        if(mIsLoopView && location > getRealCount()) {
            location = getRealPosition(location);
        }
        mData.add(location, object);
        notifyDataSetChanged();
    }

    /**
     * 添加一组数据
     * @param collection 数据
     */
    public void addData(List<D> collection) {
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * 添加一组数据
     * @param location 我们添加数据的位置
     * @param collection 其他数据
     */
    public void addData(int location, List<D> collection) {
        if(mIsLoopView && location > getRealCount()) {
            location = getRealPosition(location);
        }
        mData.addAll(location, collection);
        notifyDataSetChanged();
    }

    /**
     * 删除一条数据
     * @param location 我们删除的数据在数据列表中的位置
     */
    public void removeData(int location) {
        if(mIsLoopView) {
            location = getRealPosition(location);
        }
        mData.remove(location);
        notifyDataSetChanged();
    }
    /**
     * 删除一条数据
     * @param object 删除的数据项
     */
    public void removeData(D object) {
        mData.remove(object);
        notifyDataSetChanged();
    }

    /**
     * 根据位置查询数据
     * @param location 位置
     * @return 数据
     */
    public D queryData(int location) {
        if(mIsLoopView) {
            location = getRealPosition(location);
        }
        return mData.get(location);
    }

    /**
     * 根据数据查询位置
     * @param object 数据
     * @return 该数据所处的位置
     */
    public int queryData(D object) {
        return mData.indexOf(object);
    }

    /**
     * 设置是否是循环的列表
     * @param isLoop 是否是循环的列表的boolean标识
     */
    public void setLoopView(boolean isLoop) {
        mIsLoopView = isLoop;
        notifyDataSetChanged();
    }

    /**
     * 判断是否是循环的列表
     */
    public boolean isLoopView() {
        return mIsLoopView;
    }

    // 此类以下的方法将会被ListView所使用
    // 不能被继承

    /**
     * 可用于获取数据项数量，可能包含脏数据的大小。并且如果ListView设置为循环模式，
     * 则该方法会返回一个很大的数字，使之无穷大。ListView在绘制滚动条时使用到该方法
     * 的值。但实际上因为系列特殊的原因，这个面积可能会绘制错乱
     */
    public final int getCount() {
        // An empty list reports 0 even in loop mode, so the list view never asks for items that
        // getRealPosition would have to divide by zero to map.
        int dataCount = mData.size();
        if(dataCount == 0) {
            return dataCount;
        }
        return mIsLoopView ? Integer.MAX_VALUE : dataCount;
    }

    /**
     * 获取真正的数据项数量
     * @return 数据项数量，不包含任何的脏数据
     */
    public int getRealCount() {
        return mData.size();
    }

    // 当我们改为循环的时候，getCount()方法将返回一个很大的数=Integer.MAX_VALUE
    // 但实际上此时我们的mData仍然是父类中的那些数据
    // 当在getView()中传入position的时候，我们的position超过了mData的count值就会出现异常
    // 因此在此就对position进行处理
    public int getRealPosition(int position) {
        // 当我们传入的position比getCount()小的时候，这时完全合法的position
        // 当传入的比getCount()大的时候，我们就需要将这个值求余，得到一个与之对应的值
        return position % getRealCount();
    }

    /**
     * 该数代表着一个从中间开始循环列表的起始位置
     * @return 中间开始循环列表的起始位置
     */
    public int getMiddleFirstPosition() {
        // Returns a multiple of the real count near the middle of the int range, so position 0 of
        // the data lines up there and the list can scroll both ways. With 3 items, 1073741823 is
        // already a multiple of 3 and is returned as is.
        int realCount = getRealCount();
        if(realCount == 0) {
            throw new UnsupportedOperationException("the count for adapter should not be zero");
        }
        // 如果当前元素总数不为0
        // 我们调用该方法的时候只是在我们设置好适配器和开启循环模式之后使用
        // 我们的ListView的Adapter都是通过这个类来的，因此我们在这里肯定可以获取一个大于0小于Integer.MAX_VALUE的数字
        // 我们需要做的是，此数字是以内部数据的数量为循环开始位置，让位置能够对齐
        int centerNumber = Integer.MAX_VALUE / 2;
        // 最坏的结果就是出现一个realCount个循环的操作，这个效率还可以
        while(centerNumber % realCount != 0) {
            centerNumber -= 1;
        }
        return centerNumber;
    }

    /**
     * 根据位置返回对应的数据
     * @param position 位置
     * @return 对应位置的数据
     */
    public final Object getItem(int position) {
        // 此处不判断position，因为该方法在Adapter内部并没有使用，调用者需要自行控制
        return queryData(position);
    }

    /**
     * 根据位置返回对应的id
     * @param position the position of item
     * @return 对应位置的id，位置越界时为-1
     */
    public final long getItemId(int position) {
        // The guard only rejects positions at or beyond getCount. In loop mode getCount is
        // Integer.MAX_VALUE, so every position goes through the processor with its mapped data.
        return position >= getCount() ? -1 : mDataProcessor.getItemStableId(position, queryData(position));
    }

    public final int getItemViewType(int position) {
        return mDataProcessor.getItemViewType(position, queryData(position));
    }

    public final int getViewTypeCount() {
        return mDataProcessor.getViewTypeCount();
    }

    public final boolean hasStableIds() {
        // Ids are reported unstable in loop mode, since many positions share one data item.
        return !mIsLoopView;
    }

    /**
     * 重写父类中的此方法
     * {@link BaseAdapter#getView(int, View, ViewGroup)}
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused without calling onCreateView. onBindView always runs,
        // so it must reset every field of the view.
        D data = queryData(position);
        if(convertView == null) {
            convertView = mDataProcessor.onCreateView(mContext, position, data);
        }
        mDataProcessor.onBindView(mContext, position, convertView, data);
        return convertView;
    }

}
