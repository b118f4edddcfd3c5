package evvirel.commons.ui.adapterview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * 定义一个分组数据的处理器
 * @param <D> 分组中父类的数据对象的类型
 * @param <ChildD> 分组中子类数据的类型
 */
public abstract class GroupDataProcessor<D, ChildD> extends DataProcessor<D> {

    /**
     * Child view types must be at least 1. getChildItemViewType must return values in
     * 0..mChildViewTypeCount-1.
     */
    private int mChildViewTypeCount;
    /**
     * Set by the adapter just before each group or child view is created and bound. It is only
     * valid during those calls.
     */
    private boolean mIsCurrentItemExpanded;

    /**
     * 构造方法
     * 默认不包含其他视图类型
     */
    public GroupDataProcessor() {
        // One group view type and one child view type.
        this(1, 1);
    }

    /**
     * 构造方法
     * @param viewTypeCount 父视图类型数量
     * @param childViewTypeCount 子视图类型数量
     */
    public GroupDataProcessor(int viewTypeCount, int childViewTypeCount) {
        super(viewTypeCount);
        if(childViewTypeCount <= 0) {
            throw new IllegalArgumentException("childViewTypeCount should great than zero.");
        }
        this.mChildViewTypeCount = childViewTypeCount;
    }

    /**
     * 用于返回指定子项对象的Id
     * 如果ListView设置了hasStableIds()为true的话，那么我们每次调用此方法
     * 则会拿到稳定的Id
     *
     * @param groupPosition 父项位置
     * @param position 子项为职
     * @param object 子项数据
     * @return 子项数据的Id
     *
     * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
     */
    public long getChildItemStableId(int groupPosition, int position, ChildD object) {
        // The default id is the object's identity hash, so it stays the same only while the same
        // child instance is kept. Equal but new objects get new ids. A null child gives -1.
        return object != null ? System.identityHashCode(object) : -1;
    }

    /**
     * 当{@link android.widget.ExpandableListView}需要创建一个新的子视图时会被调用
     * 我们在此方法中创建子视图
     *
     * @param context 上下文
     * @param groupPosition 父项位置
     * @param childPosition 子项位置
     * @param object 子项数据
     * @return 子项视图，不再显示时可以回收
     *
     * @see android.widget.BaseExpandableListAdapter#getChildView(int, int, boolean, View, ViewGroup)
     */
    public abstract View onCreateChildView(Context context, int groupPosition, int childPosition, ChildD object);

    /**
     * 当{@link android.widget.ExpandableListView}需要更新子项显示的时候会被调用
     * 我们在此方法中对子项视图赋值
     *
     * @param context 上下文
     * @param groupPosition 父项位置
     * @param childPosition 子项位置
     * @param view 子项视图
     * @param object 子项数据
     *
     * @see android.widget.BaseExpandableListAdapter#getChildView(int, int, boolean, View, ViewGroup)
     */
    public abstract void onBindChildView(Context context, int groupPosition, int childPosition, View view, ChildD object);

    /**
     * 此类方法用于返回一个子项数据集合
     * 可能在获取其他不相关的数据时也会被回调，因此我们在此方法中返回的数据最好是简单获取一个引用
     * 而不是去操作其他的业务数据
     *
     * @param data 父项数据
     * @return 子项数据集合
     */
    public abstract ArrayList<ChildD> getChildItemsQuickly(D data);

    /**
     * 用于返回指定子项对象的视图类型
     * 如果实现了此方法，我们建议重写{@link #getChildViewTypeCount()}这个方法，
     * 用于显示指定类型的视图数量
     * 默认情况下为1，ListView不会进行回收优化
     *
     * @param groupPosition 父项位置
     * @param position 子项位置
     * @param object 子项数据
     * @return 返回子项数据的视图类型
     *
     * @see android.widget.BaseExpandableListAdapter#getChildType(int, int)
     * @see #getChildViewTypeCount()
     */
    public int getChildItemViewType(int groupPosition, int position, ChildD object) {
        return 0;
    }

    /**
     * 可以返回当前可复用视图的数量
     * 如果我们获取不同于{@link #getChildItemViewType(int, int, Object)}数量的视图，
     * 则不会回收一些视图，造成浪费
     * <br/><br/>
     *
     * <strong>注意<strong/>：我们不进行控制获取的数量，调用者需要自行控制
     * <br/>
     *
     * @return 返回当前可复用视图的数量
     */
    public final int getChildViewTypeCount() {
        return mChildViewTypeCount;
    }

    /**
     * 判断当前的父项是否展开
     * @return 结果
     */
    public boolean isCurrentItemExpanded() {
        return mIsCurrentItemExpanded;
    }

    void setCurrentItemExpanded(boolean isCurrentItemExpanded) {
        this.mIsCurrentItemExpanded = isCurrentItemExpanded;
    }
}
