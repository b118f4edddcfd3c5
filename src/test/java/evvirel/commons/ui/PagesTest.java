/*
 * Tests the shared page behaviour of GenericActivity, GenericAppCompatActivity and
 * GenericFragment. Refresh broadcasts are keyed by a type string and reach every callback a page
 * binds for that type. While a page is paused they are queued, then replayed when it resumes. One
 * receiver instance is shared by all pages: it exists while some page binds types and is gone
 * after the last such page is destroyed. Permission requests are matched to their answers by
 * request code, and a denial can fall back to a default dialog that opens the system settings.
 * setUp clears both the receiver's static field and RECEIVED, so no state leaks between tests.
 */
package evvirel.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evvirel.commons.Statics;
import evvirel.commons.ui.fragment.GenericFragment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    static final String CAMERA = Manifest.permission.CAMERA;
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Static so that callbacks created inside activities and fragments all report into one list;
     * the tests compare its exact order.
     */
    static final List<String> RECEIVED = new ArrayList<>();

    /**
     * Each event is recorded as the prefix plus the bundle's "v" string, which shows both which
     * page got the refresh and which payload it carried.
     */
    static RefreshTypeCallback recorder(final String prefix) {
        return new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                RECEIVED.add(prefix + bundle.getString("v"));
            }
        };
    }

    public static class Page extends GenericActivity {
        @Override
        protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
            super.bindRefreshTypes(binder);
            // Calls super first; NoSuperPage shows that leaving out that call makes activity
            // creation throw IllegalStateException.
            binder.put("t", recorder("page:"));
        }
    }

    public static class NoSuperPage extends GenericActivity {
        @Override
        protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        }
    }

    public static class AppCompatPage extends GenericAppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme has to be set before super.onCreate, because AppCompat
            // activities require a Theme.AppCompat theme.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * views counts onCreateView calls; the "t" callback records the event and then calls
     * refresh(), which the tests show builds a fresh view.
     */
    public static class RefreshFragment extends GenericFragment {
        int views;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            views++;
            return new View(inflater.getContext());
        }

        @Override
        protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
            super.bindRefreshTypes(binder);
            final RefreshTypeCallback recorder = recorder("fragment:");
            binder.put("t", new RefreshTypeCallback() {
                @Override
                public void onRefresh(Bundle bundle) {
                    recorder.onRefresh(bundle);
                    refresh();
                }
            });
        }
    }

    /**
     * Counts grants and keeps only the latest denied list, so the tests can check both with simple
     * values.
     */
    static class Recorder extends PermissionCallback {
        int granted;
        List<String> denied;

        @Override
        public void onGranted() {
            granted++;
        }

        @Override
        public void onDenied(Context context, String deniedMsg, List<String> deniedPermissions) {
            denied = deniedPermissions;
        }
    }

    @Before
    public void setUp() {
        // The receiver is a static singleton; it is cleared so that a receiver left over from an
        // earlier test cannot change findReceiver results.
        Statics.clear(GenericActivity.RefreshBroadcastReceiver.class, "RECEIVER");
        RECEIVED.clear();
    }

    private static void send(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("v", value);
        GenericActivity.sendRefresh(RuntimeEnvironment.getApplication(), "t", bundle);
        // Broadcast delivery is posted, so the main looper is idled to deliver it before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refreshTypeMapRejectsDuplicates() {
        GenericActivity.RefreshTypeMap map = new GenericActivity.RefreshTypeMap();
        map.put("a", recorder(""));
        try {
            map.put("a", recorder(""));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Map<String, RefreshTypeCallback> more = new HashMap<>();
        more.put("b", recorder(""));
        more.put("a", recorder(""));
        try {
            // A putAll that contains a duplicate key throws too, and the map afterwards still
            // holds only "a".
            map.putAll(more);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Collections.singleton("a"), map.keySet());
    }

    @Test
    public void bindingRulesAndReceiverLifetime() {
        try {
            Robolectric.buildActivity(NoSuperPage.class).create();
            fail();
        } catch (IllegalStateException expected) {
        }
        // A GenericActivity that binds no types of its own leaves no receiver registered.
        Robolectric.buildActivity(GenericActivity.class).setup();
        assertNull(GenericActivity.RefreshBroadcastReceiver.findReceiver());

        ActivityController<Page> first = Robolectric.buildActivity(Page.class).setup();
        ActivityController<Page> second = Robolectric.buildActivity(Page.class).setup();
        GenericActivity.RefreshBroadcastReceiver receiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
        assertNotNull(receiver);
        // One broadcast reaches both pages through the single shared receiver.
        send("1");
        assertEquals(Arrays.asList("page:1", "page:1"), RECEIVED);

        first.pause().stop().destroy();
        // The receiver outlives the first page and goes away only once the second, last page is
        // destroyed.
        assertSame(receiver, GenericActivity.RefreshBroadcastReceiver.findReceiver());
        second.pause().stop().destroy();
        assertNull(GenericActivity.RefreshBroadcastReceiver.findReceiver());
    }

    @Test
    public void pausedFragmentQueuesRefreshUntilResume() {
        ActivityController<GenericFragmentActivity> controller = Robolectric.buildActivity(GenericFragmentActivity.class).setup();
        RefreshFragment fragment = new RefreshFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        send("1");
        // One view from the commit, plus one more because the "t" callback called refresh().
        assertEquals(2, fragment.views);
        assertNotSame(view, view = fragment.getView());
        controller.pause();
        // Sent while paused, so it is queued: only the first event has been recorded so far.
        send("2");
        assertEquals(Arrays.asList("fragment:1"), RECEIVED);
        controller.resume();
        // Resuming replays the queued refresh, and its refresh() call rebuilds the view a third
        // time.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("fragment:1", "fragment:2"), RECEIVED);
        assertEquals(3, fragment.views);
        assertNotSame(view, view = fragment.getView());

        // A direct refresh() call rebuilds the view once the posted work runs.
        fragment.refresh();
        ShadowLooper.idleMainLooper();
        assertEquals(4, fragment.views);
        assertNotSame(view, fragment.getView());

        controller.pause().stop().destroy();
        assertNull(GenericActivity.RefreshBroadcastReceiver.findReceiver());
    }

    @Test
    public void receiverReadsFragmentActivityResumeState() {
        ActivityController<GenericFragmentActivity> controller = Robolectric.buildActivity(GenericFragmentActivity.class).setup();
        GenericFragmentActivity activity = controller.get();
        Map<String, RefreshTypeCallback> types = new HashMap<>();
        types.put("t", recorder("activity:"));
        // Uses the receiver directly, outside any page base class, with the FragmentActivity's own
        // resume state deciding whether to deliver or queue.
        GenericActivity.RefreshBroadcastReceiver receiver = GenericActivity.RefreshBroadcastReceiver.registerReceiver(activity);
        receiver.bindRefreshTypes(activity, types);

        send("1");
        controller.pause();
        send("2");
        assertEquals(Arrays.asList("activity:1"), RECEIVED);
        // executeCache replays what was queued while the activity was paused.
        receiver.executeCache(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("activity:1", "activity:2"), RECEIVED);
        receiver.unBindRefreshTypes(activity);
    }

    @Test
    public void refreshRestartsWithItsIntentAndWaitsWhilePaused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class).putExtra("k", 7);
        ActivityController<GenericActivity> controller = Robolectric.buildActivity(GenericActivity.class, intent).setup();
        GenericActivity activity = controller.get();
        controller.pause();
        // refresh() while paused neither finishes the activity nor starts a new one; the restart
        // waits for resume.
        activity.refresh();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.resume();
        // On resume the activity finishes and restarts with the same extras ("k" is still 7) and
        // with FLAG_ACTIVITY_NO_ANIMATION set.
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, restarted.getIntExtra("k", 0));
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
    }

    /** Requests CAMERA and AUDIO with only AUDIO held, then answers as the system would. */
    private static void checkRouting(Activity host, Requester requester, Answer answer) {
        // Only AUDIO is held, so every request that includes CAMERA must go to the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        Recorder callback = new Recorder();
        requester.request(new String[] {AUDIO}, callback);
        assertEquals(1, callback.granted);
        // With every permission already held, onGranted runs at once and no system request is
        // made.
        assertNull(shadowOf(host).getLastRequestedPermission());

        requester.request(new String[] {CAMERA, AUDIO}, callback);
        // Request codes count up from 1 per system request, and only the missing CAMERA is asked
        // for, so answering code 1 with CAMERA granted completes it.
        answer.answer(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, callback.granted);

        requester.request(new String[] {CAMERA, AUDIO}, callback);
        answer.answer(2, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(CAMERA), callback.denied);

        callback.denied = null;
        answer.answer(2, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // A second answer for code 2 and an answer for unknown code 99 are both ignored: an
        // answered request is dropped after its first answer.
        answer.answer(99, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(callback.denied);
        assertEquals(2, callback.granted);

        requester.request(new String[] {CAMERA}, callback);
        // Empty result arrays, as after a cancelled system dialog, count as a denial with an empty
        // list rather than a grant.
        answer.answer(3, new String[0], new int[0]);
        assertEquals(2, callback.granted);
        assertEquals(Collections.emptyList(), callback.denied);
    }

    interface Requester {
        void request(String[] permissions, PermissionCallback callback);
    }

    interface Answer {
        void answer(int code, String[] permissions, int[] results);
    }

    @Test
    public void permissionsAreRoutedByRequestCodeOnEachPage() {
        final GenericActivity activity = Robolectric.buildActivity(GenericActivity.class).setup().get();
        // Method references let one routine drive the request and answer paths of each kind of
        // host.
        checkRouting(activity, activity::requestPermissionsIfNeeded, activity::onRequestPermissionsResult);
        // The third system request used code 3 and asked for CAMERA alone.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        final AppCompatPage appCompat = Robolectric.buildActivity(AppCompatPage.class).setup().get();
        checkRouting(appCompat, appCompat::requestPermissionsIfNeeded, appCompat::onRequestPermissionsResult);

        GenericFragmentActivity host = Robolectric.buildActivity(GenericFragmentActivity.class).setup().get();
        final GenericFragment fragment = new GenericFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's requests show up on its host activity's shadow, which checkRouting
        // inspects.
        checkRouting(host, fragment::requestPermissionsIfNeeded, fragment::onRequestPermissionsResult);
    }

    @Test
    public void defaultDenialDialogOpensSettingsFromItsFirstButton() {
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class).setup().get();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
            }
        };
        activity.requestPermissionsIfNeeded(new String[] {CAMERA}, callback);
        // The callback does not override onDenied, so the denial falls back to the default dialog.
        activity.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

        // Clears earlier started activities so that the final check sees only the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(evvirel.commons.R.string.xcodingcommons_permission_deniedmsg), shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative "Cancel" button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Calling the default onDenied directly opens a fresh dialog, and its positive button is
        // then checked.
        callback.onDenied(activity, "denied", Arrays.asList(CAMERA));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive "Settings" button opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
