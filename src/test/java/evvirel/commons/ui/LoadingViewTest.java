/*
 * Checks that LoadingView gives full size to exactly one of its four children, in child order
 * loading, content, empty and error, while the other children end with zero width. It also checks
 * that a plain LoadingView with the wrong child count fails when measured. PaginationLoadingView
 * takes three children and adds a fourth of its own.
 */
package evvirel.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    /**
     * A fixed 200-pixel spec, so the shown child is always 200 wide and any non-zero width means a
     * child was wrongly shown.
     */
    private static final int EXACT = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);

    private static View[] fill(ViewGroup parent, int count) {
        View[] children = new View[count];
        for (int i = 0; i < count; i++) {
            // MATCH_PARENT makes a shown child fill the parent, so the test can tell a shown child
            // from a hidden one by width alone.
            parent.addView(children[i] = new View(parent.getContext()), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return children;
    }

    private static void measureAndLayout(View view) {
        view.measure(EXACT, EXACT);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * The child at index must be 200 wide and every other child 0 wide; measure and layout must
     * run before this check.
     */
    private static void assertOnlyShown(View[] children, int index) {
        for (int i = 0; i < children.length; i++) {
            assertEquals(i == index ? 200 : 0, children[i].getWidth());
        }
    }

    @Test
    public void showsOneChildAtATime() {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication());
        View[] children = fill(view, 4);
        measureAndLayout(view);
        // With no show call made yet, the view starts in LOADING and shows child 0.
        assertEquals(LoadingView.ViewType.LOADING, view.getCurrentViewType());
        assertOnlyShown(children, 0);

        view.showContent();
        measureAndLayout(view);
        assertEquals(LoadingView.ViewType.CONTENT, view.getCurrentViewType());
        assertSame(children[1], view.getCurrentView());
        assertOnlyShown(children, 1);
        view.showEmpty();
        measureAndLayout(view);
        assertOnlyShown(children, 2);
        view.showError();
        measureAndLayout(view);
        assertEquals(LoadingView.ViewType.ERROR, view.getCurrentViewType());
        assertOnlyShown(children, 3);
        view.showLoading();
        measureAndLayout(view);
        assertOnlyShown(children, 0);
    }

    @Test
    public void childCountIsChecked() {
        Context context = RuntimeEnvironment.getApplication();
        LoadingView view = new LoadingView(context);
        fill(view, 3);
        try {
            // Three children are accepted by addView; the count is rejected with
            // IllegalStateException only at measure time.
            view.measure(EXACT, EXACT);
            fail();
        } catch (IllegalStateException expected) {
        }

        UILoadingConfig.PaginationLoadingView pagination = new UILoadingConfig.PaginationLoadingView(context);
        View[] children = fill(pagination, 3);
        pagination.showError();
        measureAndLayout(pagination);
        // PaginationLoadingView fills the missing slot itself, giving four children, and showError
        // still picks the third child that the test added.
        assertEquals(4, pagination.getChildCount());
        assertSame(children[2], pagination.getCurrentView());
    }
}
