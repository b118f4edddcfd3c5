/*
 * Calls onPageScrolled when the last visible row comes within mRemainingCount rows of the list's
 * end, which subclasses use to load more data. The framework's onScroll and the public
 * one-argument checkOnPageScrolled both feed one private check, which fires on every call while
 * the condition holds.
 */
package evvirel.commons.ui.adapterview;

import android.view.View;
import android.widget.AbsListView;

/**
 * ListView滚动接口实现
 * <p>除了父类所实现的{@link #onScrollStateChanged(AbsListView, int)}方法之外
 * 此类中还实现了{@link #checkOnPageScrolled(AbsListView, int, int, int)}、
 * {@link #onPageScrolled(AbsListView)}、{@link #checkOnPageScrolled(AbsListView)}方法</p>
 */
@SuppressWarnings("unused")
public abstract class OnPageScrollListener implements AbsListView.OnScrollListener {

    /**
     * Rows left below the visible window at which the callback fires; zero means only when the
     * last row is on screen.
     */
    private int mRemainingCount;

    public OnPageScrollListener() {
        this(0);
    }

    public OnPageScrollListener(int remainingCount) {
        if(remainingCount < 0) {
            throw new IllegalArgumentException("remainingCount < 0");
        }
        mRemainingCount = remainingCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        checkOnPageScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void checkOnPageScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list with visibility GONE never triggers the callback.
        if(view.getVisibility() == View.GONE) {
            return;
        }
        // Skipped when no rows are visible, such as before the first layout.
        if(visibleItemCount == 0) {
            return;
        }
        // For example, first 10, visible 5, remaining 3, total 18: 10+5+3=18 is not below 18, so
        // the callback fires.
        if(firstVisibleItem + visibleItemCount + mRemainingCount >= totalItemCount) {
            onPageScrolled(view);
        }
    }

    /**
     * 当滚动到最底部后即将显示的数量时会触发
     * 可以控制此方法的回调来进行加载更多
     * @param view 当前ListView
     */
    public void onPageScrolled(AbsListView view) {}

    /**
     * 可以手动调用此方法检测是否滚动到了最底部，然后回调相应方法
     * @param view 当前ListView
     */
    public void checkOnPageScrolled(AbsListView view) {
        // Uses the attached child count as the visible row count.
        checkOnPageScrolled(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
    }
}
