/*
 * Tests AsyncManager, which is joined to the activity and fragment lifecycles through its static
 * hooks and is set up with init, whose consumer receives the tag of each cancelled task. A task
 * launched before its page starts waits for onStart to run onExecute. Results dispatched while the
 * page is stopped are held and delivered on the next start. After cancel or destruction, later
 * results are dropped. Destruction cancels only the tasks whose proxy kept auto-cancel on, and a
 * fragment's tasks end when its view is destroyed.
 */
package evvirel.commons.ui.asynccallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvirel.commons.Statics;

@RunWith(RobolectricTestRunner.class)
public class AsyncManagerTest {

    /** A base page joins AsyncManager to its lifecycle, as the class comment asks. */
    public static class Page extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AsyncManager.onCreate(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            AsyncManager.onStart(this);
        }

        @Override
        protected void onStop() {
            AsyncManager.onStop(this);
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            AsyncManager.onDestroy(this);
            super.onDestroy();
        }
    }

    public static class PageFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AsyncManager.onCreate(this);
        }

        @Override
        public void onStart() {
            super.onStart();
            AsyncManager.onStart(this);
        }

        @Override
        public void onStop() {
            AsyncManager.onStop(this);
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            AsyncManager.onDestroyView(this);
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            AsyncManager.onDestroy(this);
            super.onDestroy();
        }
    }

    /**
     * Filled by the consumer given to init, so it lists cancelled task tags in the order they were
     * cancelled.
     */
    static final List<Object> CANCELLED = new ArrayList<>();

    static class Task extends AsyncCallback<String> {
        final List<String> events = new ArrayList<>();
        final Object tag = new Object();
        AsyncProxy<String> proxy;
        /**
         * When false, destroying the page does not pass this task's tag to the cancel consumer,
         * although its late results are still dropped.
         */
        boolean autoCancel = true;

        @Override
        public Object onExecute(AsyncProxy<String> proxy) {
            events.add("execute");
            this.proxy = proxy;
            proxy.setAutoCancel(autoCancel);
            return tag;
        }

        @Override
        public void onError(Throwable error) {
            events.add("error:" + error.getMessage());
        }

        @Override
        public void onCompleted(String data) {
            events.add("completed:" + data);
        }

        @Override
        public void onProgress(Object progress) {
            events.add("progress:" + progress);
        }
    }

    @Before
    public void setUp() {
        CANCELLED.clear();
        AsyncManager.init(CANCELLED::add);
    }

    @Test
    public void activityCallbacksWaitForStartAndStopAtCancelOrDestroy() {
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).create();
        Page page = controller.get();
        Task delayed = new Task();
        // The page is created but not started, so onExecute has not run yet, although the action
        // already counts as executing.
        AsyncAction action = AsyncManager.launchAsync(page, delayed);
        assertTrue(delayed.events.isEmpty());
        assertTrue(action.isExecuting());
        controller.start();
        assertEquals(Arrays.asList("execute"), delayed.events);
        controller.stop();
        // Dispatched while stopped: both are held, and only "execute" has been recorded.
        delayed.proxy.dispatchProgress(1);
        delayed.proxy.dispatchCompleted("x");
        assertEquals(1, delayed.events.size());
        controller.start();
        // The next start delivers the held progress and completion in order, and the action then
        // reports finished without error.
        assertEquals(Arrays.asList("execute", "progress:1", "completed:x"), delayed.events);
        assertFalse(action.isExecuting());
        assertFalse(action.hasError());

        Task failing = new Task();
        // The page is started by now, so onExecute runs at once and the proxy is ready right after
        // launch.
        AsyncAction failed = AsyncManager.launchAsync(page, failing);
        failing.proxy.dispatchError(new Exception("e"));
        assertTrue(failed.hasError());

        Task cancelled = new Task();
        AsyncManager.launchAsync(page, cancelled).cancel();
        cancelled.proxy.dispatchCompleted("late");
        // cancel passes the tag to the consumer once, and the late completion never reaches the
        // task.
        assertEquals(Arrays.asList(cancelled.tag), CANCELLED);
        assertEquals(Arrays.asList("execute"), cancelled.events);

        Task running = new Task();
        Task kept = new Task();
        kept.autoCancel = false;
        AsyncManager.launchAsync(page, running);
        AsyncManager.launchAsync(page, kept);
        controller.stop().destroy();
        // Destruction cancels running, which kept auto-cancel on, but not kept, which turned it
        // off.
        assertEquals(Arrays.asList(cancelled.tag, running.tag), CANCELLED);
        running.proxy.dispatchCompleted("late");
        kept.proxy.dispatchCompleted("late");
        assertEquals(Arrays.asList("execute"), running.events);
        // Results dispatched after destruction are dropped for both tasks, whatever their
        // auto-cancel setting.
        assertEquals(Arrays.asList("execute"), kept.events);
    }

    @Test
    public void fragmentCallbacksEndWithItsView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageFragment fragment = new PageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Task task = new Task();
        AsyncManager.launchAsync(fragment, false, task);
        // The fragment is already started, so onExecute runs during the launch call.
        assertEquals(Arrays.asList("execute"), task.events);
        // Detaching destroys the fragment's view, and the onDestroyView hook cancels the task.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        assertEquals(Arrays.asList(task.tag), CANCELLED);
        task.proxy.dispatchCompleted("late");
        assertEquals(Arrays.asList("execute"), task.events);
    }

    @Test
    public void launchRules() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        try {
            // onExecute returns a null tag, which launchAsync rejects with NullPointerException.
            AsyncManager.launchAsync(page, new AsyncCallback<String>() {
                @Override
                public Object onExecute(AsyncProxy<String> proxy) {
                    return null;
                }

                @Override
                public void onError(Throwable error) {
                }

                @Override
                public void onCompleted(String data) {
                }
            });
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            // An Activity that never went through the onCreate hook is rejected with
            // IllegalStateException.
            AsyncManager.launchAsync(new Activity(), new Task());
            fail();
        } catch (IllegalStateException expected) {
        }
        // With the static ACTION field cleared, even a hooked page can no longer launch, and the
        // launch fails with IllegalStateException.
        Statics.clear(AsyncManager.class, "ACTION");
        try {
            AsyncManager.launchAsync(page, new Task());
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
