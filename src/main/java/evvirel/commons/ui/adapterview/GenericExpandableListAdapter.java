/*
 * Backs an ExpandableListView with a private copy of a group list, handing view creation, binding,
 * ids and view types to a GroupDataProcessor. Group lookups index the list directly, while child
 * lookups ask the processor for the group's child list on every call, so that method runs from
 * counting, id, type and view code alike. Each mutator edits or replaces the group list and then
 * calls notifyDataSetChanged so the view re-queries counts and rows.
 */
package evvirel.commons.ui.adapterview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个通用的{@link android.widget.ExpandableListView}的适配器
 */
public class GenericExpandableListAdapter<D, ChildD> extends BaseExpandableListAdapter {

    /**
     * Passed to the processor each time a group or child view is created or bound.
     */
    Context mContext = null;
    /**
     * Owned by the adapter; callers change it only through the add, remove and set methods.
     */
    private List<D> mData = new ArrayList<D>();
    private GroupDataProcessor<D, ChildD> mDataProcessor;

    /**
     * 通用适配器的构造方法
     * @param context {@link Context}
     * @param dataProcessor 含有一组数据项的数据处理器
     */
    public GenericExpandableListAdapter(Context context, GroupDataProcessor<D, ChildD> dataProcessor) {
        this(context, null, dataProcessor);
    }

    /**
     * 通用适配器的构造方法
     * @param context {@link Context}
     * @param data 数据集
     * @param dataProcessor 含有一组数据项的数据处理器
     */
    public GenericExpandableListAdapter(Context context, List<D> data, GroupDataProcessor<D, ChildD> dataProcessor) {
        // Both are required up front because every view and id call goes through them.
        if (context == null || dataProcessor == null) {
            throw new NullPointerException();
        }
        this.mContext = context;
        this.mDataProcessor = dataProcessor;
        if(data != null) {
            // Copies into a new list with ten spare slots, e.g. 5 items give capacity 15; later
            // changes to the caller's list are not seen.
            this.mData = new ArrayList<D>(data.size() + 10);
            this.mData.addAll(data);
        }
    }

    /**
     * 设置数据列表
     * @param data 数据
     */
    public void setData(List<D> data) {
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
        // Positions are plain list indices with no wrapping; a location equal to the size appends,
        // and anything larger makes ArrayList throw IndexOutOfBoundsException.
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
        mData.addAll(location, collection);
        notifyDataSetChanged();
    }

    /**
     * 删除一条数据
     * @param location 我们删除的数据在数据列表中的位置
     */
    public void removeData(int location) {
        mData.remove(location);
        notifyDataSetChanged();
    }
    /**
     * 删除一条数据
     * @param object 删除的数据项
     */
    public void removeData(D object) {
        // Removes only the first element equal by equals; if none matches the list is unchanged
        // but the view is still notified.
        mData.remove(object);
        notifyDataSetChanged();
    }

    /**
     * 根据位置查询数据
     * @param location 位置
     * @return 数据
     */
    public D queryData(int location) {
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

    public final int getGroupCount() {
        return mData.size();
    }

    public final int getChildrenCount(int groupPosition) {
        // A null child list from the processor counts as zero children, so groups without children
        // are allowed here.
        ArrayList<ChildD> childItems = mDataProcessor.getChildItemsQuickly(queryData(groupPosition));
        return childItems == null ? 0 : childItems.size();
    }

    public final Object getGroup(int groupPosition) {
        return queryData(groupPosition);
    }

    public final Object getChild(int groupPosition, int childPosition) {
        return mDataProcessor.getChildItemsQuickly(queryData(groupPosition)).get(childPosition);
    }

    public final long getGroupId(int groupPosition) {
        // Positions at or past the group count give -1 without touching the list.
        return groupPosition >= getGroupCount() ? -1 : mDataProcessor.getItemStableId(groupPosition, queryData(groupPosition));
    }

    public final long getChildId(int groupPosition, int childPosition) {
        // Both indices are range-checked before any lookup, so an unknown group or child gives -1
        // instead of an exception.
        if(groupPosition >= getGroupCount()) {
            return -1;
        }
        ArrayList<ChildD> childItems = mDataProcessor.getChildItemsQuickly(queryData(groupPosition));
        int childCount = childItems == null ? 0 : childItems.size();
        if(childPosition >= childCount) {
            return -1;
        }
        return mDataProcessor.getChildItemStableId(groupPosition, childPosition, childItems.get(childPosition));
    }

    @Override
    public int getGroupTypeCount() {
        // Group types come from the parent view type count passed to the processor's constructor.
        return mDataProcessor.getViewTypeCount();
    }

    @Override
    public int getChildTypeCount() {
        return mDataProcessor.getChildViewTypeCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return mDataProcessor.getItemViewType(groupPosition, queryData(groupPosition));
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        ArrayList<ChildD> children = mDataProcessor.getChildItemsQuickly(queryData(groupPosition));
        return mDataProcessor.getChildItemViewType(groupPosition, childPosition, children.get(childPosition));
    }

    /**
     * Reported stable on the basis that the processor returns ids tied to each item rather than
     * its position.
     */
    public final boolean hasStableIds() {
        return true;
    }

    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Set before the create and bind calls so the processor's isCurrentItemExpanded reflects
        // this group while they run; the flag is shared, so it only holds during the call.
        mDataProcessor.setCurrentItemExpanded(isExpanded);
        D currentData = queryData(groupPosition);
        // A new view is created only when nothing is recycled; recycled views are just rebound.
        if(convertView == null) {
            convertView = mDataProcessor.onCreateView(mContext, groupPosition, currentData);
        }
        mDataProcessor.onBindView(mContext, groupPosition, convertView, currentData);
        return convertView;
    }

    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        mDataProcessor.setCurrentItemExpanded(isLastChild);
        ArrayList<ChildD> children = mDataProcessor.getChildItemsQuickly(queryData(groupPosition));
        ChildD currentData = children.get(childPosition);
        if(convertView == null) {
            convertView = mDataProcessor.onCreateChildView(mContext, groupPosition, childPosition, currentData);
        }
        mDataProcessor.onBindChildView(mContext, groupPosition, childPosition, convertView, currentData);
        return convertView;
    }

    /**
     * Every child reports selectable, so child clicks reach the list's listeners.
     */
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
