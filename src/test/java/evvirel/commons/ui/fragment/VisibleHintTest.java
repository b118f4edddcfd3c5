/*
 * Checks GenericFragment's visible-hint and pause bookkeeping under Robolectric. Page logs each
 * value that reaches setUserVisibleHintBetter, and in onPause it stores what isPauseByPageScroll
 * reported. The tests nest one Page inside another through the container id its view sets. They
 * then toggle hints, menu visibility and the activity lifecycle to see how these flags combine.
 */
package evvirel.commons.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvirel.commons.ui.GenericFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class VisibleHintTest {

    /**
     * hints lists the values delivered to the hook in order; pausedByScroll stays null until the
     * first pause.
     */
    public static class Page extends GenericFragment {
        final List<Boolean> hints = new ArrayList<>();
        Boolean pausedByScroll;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            layout.setId(0x7f0f0001);
            return layout;
        }

        @Override
        protected void setUserVisibleHintBetter(boolean isVisibleToUser) {
            super.setUserVisibleHintBetter(isVisibleToUser);
            hints.add(isVisibleToUser);
        }

        @Override
        public void onPause() {
            super.onPause();
            pausedByScroll = isPauseByPageScroll();
        }
    }

    /**
     * Overrides the hook without calling super, which the test below expects to be rejected with
     * IllegalStateException.
     */
    public static class NoSuperPage extends GenericFragment {
        @Override
        protected void setUserVisibleHintBetter(boolean isVisibleToUser) {
        }
    }

    private static ActivityController<GenericFragmentActivity> host() {
        return Robolectric.buildActivity(GenericFragmentActivity.class).setup();
    }

    @Test
    public void parentHintReachesNestedChildOnceViewIsReady() {
        GenericFragmentActivity activity = host().get();
        Page parent = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
        Page child = new Page();
        parent.getChildFragmentManager().beginTransaction().add(0x7f0f0001, child).commitNow();

        // A false hint on the parent is not delivered at once: nothing is logged yet, and the
        // child's own hint stays true while its combined hint already reads false.
        parent.setUserVisibleHint(false);
        assertTrue(parent.hints.isEmpty());
        assertTrue(child.getUserVisibleHint());
        assertFalse(child.getUserVisibleHintBetter());

        // Idling the looper delivers the pending false once to parent and child.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false), parent.hints);
        assertEquals(Arrays.asList(false), child.hints);

        // A true hint is delivered straight away and reaches the child as well.
        parent.setUserVisibleHint(true);
        assertEquals(Arrays.asList(false, true), parent.hints);
        assertEquals(Arrays.asList(false, true), child.hints);
        assertTrue(child.getUserVisibleHintBetter());

        // A false hint on the child lowers only its combined hint and leaves the parent's log
        // unchanged.
        child.setUserVisibleHint(false);
        assertFalse(child.getUserVisibleHintBetter());
        assertEquals(Arrays.asList(false, true), parent.hints);
    }

    @Test
    public void overrideWithoutSuperThrows() {
        GenericFragmentActivity activity = host().get();
        NoSuperPage page = new NoSuperPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ShadowLooper.idleMainLooper();
        try {
            page.setUserVisibleHint(false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void resumeAndPauseFlags() {
        ActivityController<GenericFragmentActivity> controller = host();
        Page page = new Page();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Right after being added the page counts as first-resumed, while asking about a pause
        // before any pause has happened throws.
        assertTrue(page.isResumeByFirst());
        try {
            page.isPauseByPageScroll();
            fail();
        } catch (IllegalStateException expected) {
        }

        // Pausing with the menu hidden counts as a pause by page scroll; after it the page is no
        // longer first-resumed, even once resumed again.
        page.setMenuVisibility(false);
        controller.pause();
        assertTrue(page.pausedByScroll);
        assertFalse(page.isResumeByFirst());
        controller.resume();
        assertFalse(page.isResumeByFirst());
        page.setMenuVisibility(true);
        controller.pause();
        assertFalse(page.pausedByScroll);
    }
}
