/*
 * Drives LeftRightSlidingLayout under Robolectric with programmatic opens, synthetic touch
 * gestures and measure calls. A three-child layout opens left or right and closes, and its
 * DragListener hears only real changes. With two children, a request to open the right side leaves
 * the layout closed. A slow 400 px drag right opens the left side and a 300 px drag left opens the
 * right side, while a 100 px drag and a tap both end closed. Measuring rejects an UNSPECIFIED
 * width and child counts of 1 or 4.
 */
package evvirel.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LeftRightSlidingLayoutTest {

    /**
     * Records each callback by name, so a test can compare the exact sequence.
     */
    static class Events implements LeftRightSlidingLayout.DragListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onOpenLeft() {
            events.add("left");
        }

        @Override
        public void onOpenRight() {
            events.add("right");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }
    }

    /**
     * Adds plain Views as children; the count decides which measuring rules apply.
     */
    private static LeftRightSlidingLayout layout(int children) {
        LeftRightSlidingLayout layout = new LeftRightSlidingLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < children; i++) {
            layout.addView(new View(layout.getContext()));
        }
        return layout;
    }

    /**
     * A fixed 1000 by 500 size gives drag distances a known scale.
     */
    private static void measureAndLayout(LeftRightSlidingLayout layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 500);
    }

    private static void touch(LeftRightSlidingLayout layout, int action, long time, float x) {
        // Every event uses y 250, the vertical middle of the 500-high layout, and a downTime of 0.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 250, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A slow drag: each point a second apart, so no fling velocity is left at release. */
    private static void drag(LeftRightSlidingLayout layout, float... xs) {
        // Lets the slide of the previous gesture settle first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // computeScroll is called directly so the settled scroll position is applied before the
        // new gesture starts.
        layout.computeScroll();
        long time = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, time, xs[0]);
        for (int i = 1; i < xs.length; i++) {
            touch(layout, MotionEvent.ACTION_MOVE, time += 1000, xs[i]);
        }
        // The release reuses the last point's time and x, so it adds no distance or speed.
        touch(layout, MotionEvent.ACTION_UP, time, xs[xs.length - 1]);
    }

    @Test
    public void opensAndClosesBothSides() {
        LeftRightSlidingLayout layout = layout(3);
        Events events = new Events();
        layout.setDragListener(events);
        measureAndLayout(layout);
        layout.openLeft();
        assertTrue(layout.isOpenLeft());
        layout.openRight();
        assertTrue(layout.isOpenRight());
        // The second close on a closed layout fires nothing, so each event appears once.
        layout.close();
        layout.close();
        assertTrue(layout.isClosed());
        assertEquals(Arrays.asList("left", "right", "closed"), events.events);

        LeftRightSlidingLayout twoChildren = layout(2);
        twoChildren.setDragListener(events);
        measureAndLayout(twoChildren);
        // With two children there is no right side to open, so the layout stays closed and no
        // event is added.
        twoChildren.openRight();
        assertTrue(twoChildren.isClosed());
        assertEquals(3, events.events.size());
    }

    @Test
    public void dragPastHalfOpensAndTapCloses() {
        LeftRightSlidingLayout layout = layout(3);
        Events events = new Events();
        layout.setDragListener(events);
        measureAndLayout(layout);
        drag(layout, 100, 300, 500);
        assertTrue(layout.isOpenLeft());
        // A tap at 800 with no movement closes the open layout.
        drag(layout, 800);
        assertTrue(layout.isClosed());
        // A 100 px drag is too short, so the layout ends closed and no event fires.
        drag(layout, 100, 200);
        assertTrue(layout.isClosed());
        // Dragging 300 px to the left opens the right side.
        drag(layout, 900, 700, 600);
        assertTrue(layout.isOpenRight());
        assertEquals(Arrays.asList("left", "closed", "right"), events.events);
    }

    @Test
    public void measureRules() {
        try {
            // An UNSPECIFIED width spec is refused with IllegalStateException.
            layout(3).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            fail();
        } catch (IllegalStateException expected) {
        }
        // One child and four children both fail; only three pass in these tests.
        for (int count : new int[] {1, 4}) {
            try {
                measureAndLayout(layout(count));
                fail();
            } catch (IllegalStateException expected) {
            }
        }
    }
}
