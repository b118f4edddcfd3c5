/*
 * Checks two Baidu-backed location managers under Robolectric. BDLocationManager must be init'ed
 * before use. It starts its client for the first listener and stops it when the last listener
 * leaves, and it delivers fixes through the main looper. LocationManager is started and stopped
 * explicitly, and an option update made while it runs waits for the next start after a stop. Both
 * route by loc type: the four types in GOOD reach onChanged and any other reaches onError. Both
 * keep the last good fix in storage, where a new instance can read it.
 */
package evvirel.commons.lbs.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvirel.commons.Statics;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocationTest {

    /**
     * The application context used by both managers and for the preferences file that is
     * overwritten below.
     */
    static final Context CONTEXT = RuntimeEnvironment.getApplication();

    static class Listener implements LocationListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onChanged(BDLocation location) {
            events.add("changed:" + location.getLatitude());
        }

        @Override
        public void onError(BDLocation location) {
            events.add("error:" + location.getLocType());
        }
    }

    /**
     * Longitude is always 116.4; the type decides whether the fix counts as good.
     */
    static BDLocation fix(int type, double latitude) {
        BDLocation location = new BDLocation();
        location.setLocType(type);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        return location;
    }

    /**
     * Loc types that the managers treat as successful fixes.
     */
    static final int[] GOOD = {BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation,
            BDLocation.TypeOffLineLocation, BDLocation.TypeCacheLocation};

    @Before
    public void setUp() {
        // Both singletons are reset so each test starts from uninitialised managers.
        Statics.clear(BDLocationManager.class, "manager");
        Statics.clear(LocationManager.class, "manager");
    }

    /**
     * Drops the singleton and inits a new one, so its persisted location comes only from storage.
     */
    private static BDLocationManager freshBDManager() {
        Statics.clear(BDLocationManager.class, "manager");
        BDLocationManager manager = BDLocationManager.getInstance();
        manager.init(CONTEXT, null);
        return manager;
    }

    @Test
    public void listenerCountedManagerRoutesAndStoresFixes() {
        BDLocationManager manager = BDLocationManager.getInstance();
        // Each of these calls must throw IllegalStateException before init.
        Runnable[] beforeInit = {
            () -> manager.registerListener(new Listener()),
            () -> manager.unregisterListener(new Listener()),
            manager::getLastKnownLocation,
            manager::getLastPersistentLocation,
        };
        for (Runnable call : beforeInit) {
            try {
                call.run();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        manager.init(CONTEXT, null);
        // The private client is read reflectively so its started flag can be checked.
        LocationClient client = ReflectionHelpers.getField(manager, "mLocationClient");
        Listener first = new Listener();
        Listener second = new Listener();
        manager.registerListener(first);
        // The first listener starts the client; the second registration leaves it running.
        assertTrue(client.isStarted());
        manager.registerListener(second);

        for (int i = 0; i < GOOD.length; i++) {
            manager.onReceiveLocation(fix(GOOD[i], i));
        }
        // Type 167 is outside GOOD, so it goes to onError and is not stored.
        manager.onReceiveLocation(fix(167, 9));
        // Nothing is delivered synchronously; idleMainLooper then runs the queued deliveries in
        // arrival order.
        assertTrue(first.events.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("changed:0.0", "changed:1.0", "changed:2.0", "changed:3.0", "error:167"), first.events);
        assertNull(manager.getLastKnownLocation());

        // While the client runs, storage holds the first good fix, latitude 0, and not the newest
        // one.
        assertEquals(0, freshBDManager().getLastPersistentLocation().getLatitude(), 0);
        manager.unregisterListener(first);
        assertTrue(client.isStarted());
        // Removing the last listener stops the client and stores the newest good fix, latitude 3
        // with TypeCacheLocation, and not the later error fix.
        manager.unregisterListener(second);
        assertFalse(client.isStarted());
        BDLocation stored = freshBDManager().getLastPersistentLocation();
        assertEquals(3, stored.getLatitude(), 0);
        assertEquals(BDLocation.TypeCacheLocation, stored.getLocType());

        // With a stored value the manager cannot read back, a fresh manager returns null instead
        // of throwing.
        CONTEXT.getSharedPreferences(BDLocationManager.class.getName(), Context.MODE_PRIVATE).edit().putString("BD_LOCATION", "A").commit();
        assertNull(freshBDManager().getLastPersistentLocation());
    }

    @Test
    public void explicitManagerAppliesOptionsWhileStoppedAndStoresHex() {
        LocationManager manager = LocationManager.getInstance(CONTEXT);
        final List<LocationClientOption> applied = new ArrayList<>();
        // The update is made while the client runs, so the second startLocation does not apply it;
        // the first start after stopLocation applies it once.
        manager.startLocation();
        manager.updateOption(applied::add);
        manager.startLocation();
        assertTrue(applied.isEmpty());
        manager.stopLocation();
        manager.startLocation();
        assertEquals(1, applied.size());

        Listener listener = new Listener();
        manager.registerListener(listener);
        for (int type : GOOD) {
            manager.onReceiveLocation(fix(type, type));
        }
        // Type 62 is not in GOOD, so it becomes the fifth event and goes to onError.
        manager.onReceiveLocation(fix(62, 0));
        assertEquals(5, listener.events.size());
        assertEquals("error:62", listener.events.get(4));
        manager.stopLocation();

        // A new singleton reads the last good fix back; fix(type, type) set its latitude to the
        // TypeCacheLocation constant.
        Statics.clear(LocationManager.class, "manager");
        BDLocation stored = LocationManager.getInstance(CONTEXT).getLastPersistentLocation();
        assertEquals(BDLocation.TypeCacheLocation, stored.getLatitude(), 0);
        assertEquals(116.4, stored.getLongitude(), 0);
    }
}
