/*
 * Tests the pull-to-refresh behaviour of RefreshableLayout and VerticalInterceptRefreshLayout
 * under Robolectric. RefreshableLayout gets a 100-pixel header view, a content view, a
 * HeaderHandler that logs its callbacks and a RefreshHandler that counts refreshes. Touches go
 * through dispatchTouchEvent, and scroll animations are finished by advancing the main looper and
 * calling computeScroll. The last test compares interception with a plain SwipeRefreshLayout.
 */
package evvirel.commons.ui.refreshable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import evvirel.commons.ui.LoadingView;

@RunWith(RobolectricTestRunner.class)
public class RefreshLayoutsTest {

    /**
     * Logs each header callback's name in order; position changes are ignored.
     */
    static class Header implements HeaderHandler {
        final List<String> events = new ArrayList<>();

        @Override
        public void onHeaderReset(RefreshableLayout parent, View header) {
            events.add("reset");
        }

        @Override
        public void onScrollBegin(RefreshableLayout parent, View header, boolean fromRefresh) {
            events.add("begin");
        }

        @Override
        public void onScrollPrepare(RefreshableLayout parent, View header) {
            events.add("prepare");
        }

        @Override
        public void onRefreshing(RefreshableLayout parent, View header) {
            events.add("refreshing");
        }

        @Override
        public void onRefreshComplete(RefreshableLayout parent, View header) {
            events.add("complete");
        }

        @Override
        public void onPositionChange(RefreshableLayout parent, View header, float percent) {
        }
    }

    /**
     * Counts how many times a refresh starts.
     */
    static class Refreshes extends RefreshHandler {
        int count;

        @Override
        protected void onRefreshing(RefreshableLayout frame) {
            count++;
        }
    }

    /**
     * The first child added is the 100-pixel-tall header and the second is the content; attaching
     * the layout to an activity lets it be measured and shown.
     */
    private static RefreshableLayout shown(View content, Header header, Refreshes refreshes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefreshableLayout layout = new RefreshableLayout(activity);
        layout.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setHeaderHandler(header);
        layout.setRefreshHandler(refreshes);
        activity.setContentView(layout);
        return layout;
    }

    /**
     * Advances the looper two seconds, then calls computeScroll twice so any remaining scroll step
     * is applied before the offset is checked.
     */
    private static void settle(RefreshableLayout layout) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        layout.computeScroll();
        layout.computeScroll();
    }

    /**
     * Goes through dispatchTouchEvent, so the layout's full touch handling runs, not only
     * interception.
     */
    private static void touch(RefreshableLayout layout, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether a drag from (50, 10) to (x, y) is intercepted. */
    private static boolean intercepts(SwipeRefreshLayout layout, float x, float y) {
        // Only interception is called, so the result is the layout's decision on the move alone,
        // 10 ms after the down.
        long time = SystemClock.uptimeMillis();
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        return layout.onInterceptTouchEvent(MotionEvent.obtain(0, time + 10, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    /**
     * Down, move and up share x = 50, so the drag is purely vertical, by to minus 10 pixels.
     */
    private static void pull(RefreshableLayout layout, float to) {
        long time = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, time, 50, 10);
        touch(layout, MotionEvent.ACTION_MOVE, time + 10, 50, to);
        touch(layout, MotionEvent.ACTION_UP, time + 20, 50, to);
    }

    @Test
    public void earlySetRefreshWaitsForShowThenCompletesAndResets() {
        Header header = new Header();
        Refreshes refreshes = new Refreshes();
        RefreshableLayout layout = shown(new View(Robolectric.buildActivity(Activity.class).get()), header, refreshes);
        // Requested before the layout has been shown, the refresh is held back: no header callback
        // fires until the looper runs 300 ms.
        layout.setRefresh(true);
        assertTrue(header.events.isEmpty());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("begin", "prepare", "refreshing"), header.events);
        assertTrue(layout.isRefreshing());
        // A second setRefresh(true) while refreshing does not start another refresh.
        layout.setRefresh(true);
        assertEquals(1, refreshes.count);

        // Ending the refresh clears the flag at once, but complete and reset arrive, and the
        // scroll returns to 0, only after settling.
        layout.setRefresh(false);
        assertFalse(layout.isRefreshing());
        settle(layout);
        assertEquals(0, layout.getScrollY());
        assertEquals(Arrays.asList("begin", "prepare", "refreshing", "complete", "reset"), header.events);
    }

    @Test
    public void pullPastThresholdStartsRefreshOnRelease() {
        Header header = new Header();
        Refreshes refreshes = new Refreshes();
        RefreshableLayout layout = shown(new View(Robolectric.buildActivity(Activity.class).get()), header, refreshes);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // A 150-pixel drag is released without a refresh; after settling, a 250-pixel drag starts
        // one.
        pull(layout, 10 + 150);
        assertEquals(0, refreshes.count);
        settle(layout);
        pull(layout, 10 + 250);
        assertEquals(1, refreshes.count);
        assertTrue(layout.isRefreshing());
    }

    @Test
    public void contentThatCanScrollUpKeepsTheDrag() {
        Context context = Robolectric.buildActivity(Activity.class).get();
        LoadingView content = new LoadingView(context);
        ScrollView scrolled = new ScrollView(context);
        View tall = new View(context);
        tall.setMinimumHeight(5000);
        scrolled.addView(tall);
        content.addView(scrolled);
        for (int i = 0; i < 3; i++) {
            content.addView(new View(context));
        }
        RefreshableLayout layout = shown(content, new Header(), new Refreshes());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Scrolled down 100 pixels, the ScrollView can still scroll up, so the layout leaves the
        // downward move to it.
        scrolled.scrollTo(0, 100);
        long time = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, time, 50, 10);
        MotionEvent move = MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, 50, 300, 0);
        assertFalse(layout.onInterceptTouchEvent(move));
        // Once showContent has run, the same move is intercepted, so the check depends on the
        // LoadingView's state and not only on the ScrollView's offset.
        content.showContent();
        ShadowLooper.idleMainLooper();
        assertTrue(layout.onInterceptTouchEvent(move));

        // A third child makes measuring throw IllegalStateException.
        layout.addView(new View(context));
        try {
            layout.measure(0, 0);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void verticalInterceptRefreshLayoutTakesOnlyDownwardVerticalDrags() {
        Context context = Robolectric.buildActivity(Activity.class).get();
        SwipeRefreshLayout plain = new SwipeRefreshLayout(context);
        VerticalInterceptRefreshLayout vertical = new VerticalInterceptRefreshLayout(context);
        for (SwipeRefreshLayout layout : Arrays.asList(plain, vertical)) {
            layout.addView(new View(context));
        }
        // Both layouts take a drag of 290 pixels straight down; for a drag of 350 across and 110
        // down, only the plain layout intercepts.
        assertTrue(intercepts(plain, 50, 300));
        assertTrue(intercepts(vertical, 50, 300));
        assertTrue(intercepts(plain, 400, 120));
        assertFalse(intercepts(vertical, 400, 120));
    }
}
