/*
 * Checks the AMap-backed LocationManager singleton under Robolectric. Fixes with error code 0
 * reach listeners' onChanged, and other codes reach onError. Only successful fixes become the
 * persisted location, which a fresh instance reads back. Storage writes are throttled in time, and
 * stopLocation flushes the newest fix. An option update is applied when the client starts. Each
 * test clears the static singleton so an earlier test's instance does not carry over.
 */
package evvirel.commons.lbs.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amap.api.location.AMapLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvirel.commons.Statics;

/** Instrumented, so that the managers' System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "evvirel.commons.lbs")
public class AMapLocationManagerTest {

    static class Listener implements LocationListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onChanged(AMapLocation location) {
            events.add("changed:" + location.getLatitude());
        }

        @Override
        public void onError(AMapLocation location) {
            events.add("error:" + location.getErrorCode());
        }
    }

    @Before
    public void setUp() {
        // With the static field set to null, getInstance builds a new manager for this test.
        Statics.clear(LocationManager.class, "manager");
    }

    /**
     * Longitude is always 120.5; errorCode 0 marks a success, which the listener records as
     * "changed".
     */
    private static AMapLocation fix(double latitude, int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latitude);
        location.setLongitude(120.5);
        location.setErrorCode(errorCode);
        return location;
    }

    /** The stored fix, as a new process reads it. */
    private static AMapLocationWrapper stored() {
        // Calls the constructor reflectively and bypasses the singleton, so the result comes from
        // storage alone and not from the live instance's memory.
        return ReflectionHelpers.callConstructor(LocationManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())).getLastPersistentLocation();
    }

    @Test
    public void fixesReachListenersAndTheLastIsStored() {
        LocationManager manager = LocationManager.getInstance(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        manager.registerListener(listener);
        manager.onLocationChanged(fix(30.25, 0));
        // Code 12 goes to onError and does not replace the stored latitude 30.25.
        manager.onLocationChanged(fix(99, 12));
        assertEquals(Arrays.asList("changed:30.25", "error:12"), listener.events);
        assertEquals(30.25, manager.getLastPersistentLocation().getLatitude(), 0);

        AMapLocation original = fix(30.25, 0);
        AMapLocationWrapper read = stored();
        assertEquals(original.getLatitude(), read.getLatitude(), 0);
        assertEquals(original.getLongitude(), read.getLongitude(), 0);
        // The wrapper must match an equal AMapLocation on toStr(1) and toString, and must reject
        // toStr(4) with IllegalArgumentException.
        assertEquals(original.toStr(1), read.toStr(1));
        assertEquals(original.toString(), read.toString());
        try {
            read.toStr(4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void writesAreThrottledAndStopWritesTheNewest() {
        LocationManager manager = LocationManager.getInstance(RuntimeEnvironment.getApplication());
        assertNull(manager.getLastPersistentLocation());
        manager.onLocationChanged(fix(1, 0));
        manager.onLocationChanged(fix(2, 0));
        // The second fix arrived inside the throttle window, so storage still holds latitude 1.
        assertEquals(1, stored().getLatitude(), 0);
        // Moving Robolectric's clock ahead 10 seconds reopens the window: 3 is written and 4 is
        // held back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        manager.onLocationChanged(fix(3, 0));
        manager.onLocationChanged(fix(4, 0));
        assertEquals(3, stored().getLatitude(), 0);
        manager.onLocationChanged(fix(5, 0));
        // stopLocation writes the newest pending fix, 5, even though it arrived inside the window.
        manager.stopLocation();
        assertEquals(5, stored().getLatitude(), 0);
    }

    @Test
    public void optionUpdateWaitsForAStoppedClient() {
        LocationManager manager = LocationManager.getInstance(RuntimeEnvironment.getApplication());
        final List<Long> applied = new ArrayList<>();
        // The updater records the interval it sets, so the list shows each time an update was
        // applied.
        manager.updateOption(option -> applied.add(option.setInterval(5000).getInterval()));
        manager.startLocation();
        // Starting an already running client does not apply the update again, so 5000 appears
        // once.
        manager.startLocation();
        assertEquals(Arrays.asList(5000L), applied);
        manager.stopLocation();
    }
}
