/*
 * Checks that a GenericAppCompatActivity gets refresh broadcasts for a type it binds. A bundle
 * sent while the page is resumed is delivered as soon as the main looper runs. One sent while it
 * is paused is held and delivered after resume. Destroying the only page removes the shared
 * receiver.
 */
package evvirel.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RefreshAppCompatTest {

    public static class Page extends GenericAppCompatActivity {
        final List<String> received = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme has to be set before super.onCreate, because AppCompat
            // activities require a Theme.AppCompat theme.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
            // Calls super before adding its own "user" type, as the base class requires; each
            // delivery appends the bundle's "name".
            super.bindRefreshTypes(binder);
            binder.put("user", new RefreshTypeCallback() {
                @Override
                public void onRefresh(Bundle bundle) {
                    received.add(bundle.getString("name"));
                }
            });
        }
    }

    private static Bundle bundle(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        return bundle;
    }

    @Test
    public void sendRefreshReachesResumedPageAndQueuesWhilePaused() {
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).setup();
        Page page = controller.get();

        GenericActivity.sendRefresh(RuntimeEnvironment.getApplication(), "user", bundle("a"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("a"), page.received);

        controller.pause();
        GenericActivity.sendRefresh(RuntimeEnvironment.getApplication(), "user", bundle("b"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Still one entry: the paused page has queued "b" rather than received it.
        assertEquals(1, page.received.size());

        controller.resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Resuming and idling the looper replays the queued "b" after "a".
        assertEquals(java.util.Arrays.asList("a", "b"), page.received);

        controller.pause().stop().destroy();
        // With its only page destroyed, the shared receiver no longer exists.
        assertNull(GenericActivity.RefreshBroadcastReceiver.findReceiver());
    }
}
