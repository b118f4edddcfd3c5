/*
 * Detects when a RecyclerView laid out by a LinearLayoutManager has its final adapter item on
 * screen, and then calls the overridable onPageScrolled hook. The check runs on every scroll
 * callback. checkOnPageScrolledDelay runs the same check once from a posted task, for data changes
 * that cause no scroll.
 */
package evvirel.commons.ui.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView滚动监听: 最后一个可见项是适配器的最后一项时回调{@link #onPageScrolled(RecyclerView)}
 */
public class OnPageScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager mLayoutManager;

    /**
     * A null manager fails here rather than at the first scroll.
     */
    public OnPageScrollListener(LinearLayoutManager layoutManager) {
        if(layoutManager == null) {
            throw new NullPointerException();
        }
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        checkOnPageScrolled(recyclerView);
    }

    private void checkOnPageScrolled(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int lastVisible = mLayoutManager.findLastVisibleItemPosition();
        // With an empty adapter, getItemCount() - 1 is -1, the same as NO_POSITION, so the
        // NO_POSITION guard keeps an empty list from firing. The hook fires again on every scroll
        // while the last item stays visible.
        if(adapter != null && lastVisible != RecyclerView.NO_POSITION && lastVisible == adapter.getItemCount() - 1) {
            onPageScrolled(recyclerView);
        }
    }

    /**
     * 滚动到最后一项时回调
     */
    public void onPageScrolled(RecyclerView recyclerView) {}

    /**
     * Runs the check once the layout pass that follows a data change is done.
     */
    public void checkOnPageScrolledDelay(final RecyclerView recyclerView) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                checkOnPageScrolled(recyclerView);
            }
        });
    }
}
