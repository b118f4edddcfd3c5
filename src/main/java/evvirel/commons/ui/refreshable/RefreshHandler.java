/*
 * Decides whether a pull may begin and receives the call that performs a refresh; subclasses
 * implement onRefreshing and may override the check.
 */
package evvirel.commons.ui.refreshable;

import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

import evvirel.commons.ui.LoadingView;

/**
 * 刷新处理器
 */
public abstract class RefreshHandler {
    /**
     * 检查是否可以做刷新操作
     *
     * @param frame   父容器
     * @param content 内容控件
     * @param header  头控件
     * @return true->可以
     */
    protected boolean checkCanDoRefresh(RefreshableLayout frame, View content, View header) {
        // For a LoadingView, the check uses the view it currently shows.
        View view = content;
        if (content instanceof LoadingView) {
            view = ((LoadingView) content).getCurrentView();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return !canScrollUp(view);
        }

        // canScrollVertically(-1) is true while the view can still scroll toward its top, so a
        // pull is allowed only at the top.
        return !view.canScrollVertically(-1);
    }

    public static boolean canScrollUp(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For a list, it counts as scrolled if the first visible item is past position 0 or
            // the first child sits above the top padding; other views use scrollY > 0.
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView
                        .getChildAt(0).getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        } else {
            return view.canScrollVertically(-1);
        }
    }

    /**
     * 执行刷新操作回调
     *
     * @param frame 父容器
     */
    protected abstract void onRefreshing(RefreshableLayout frame);
}
