/*
 * Lazily created singleton that owns one AMapLocationClient, set up for continuous high-accuracy
 * updates every 2000 ms with address lookup, and passes each result to the registered listeners.
 * Fixes with error code 0 are wrapped in an AMapLocationWrapper, kept as lastLocation, and saved
 * to SharedPreferences as hex text of Java-serialized bytes at most once per 10 seconds;
 * stopLocation saves the latest fix again. getLastPersistentLocation reads that saved snapshot
 * back when no fix has arrived in this process. Option edits from updateOption are applied only by
 * a later startLocation while the client is not running.
 */
package evvirel.commons.lbs.amap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import evvirel.commons.util.StringUtilities;

public final class LocationManager implements AMapLocationListener {
    
    /**
     * The preference file is named after the class's full name, so moving or renaming the class
     * leaves earlier saved data unread.
     */
    private static final String SP_NAME = LocationManager.class.getName();

    private static final String SP_KEY_LOCATION = "AMAP_LOCATION";
    
    private static LocationManager manager;
    
    private Context appContext;
    
    private AMapLocationClient locationClient;
    
    private AMapLocationClientOption locationOption;

    private LinkedList<LocationListener> listeners = new LinkedList<>();
    
    private AMapLocationWrapper lastLocation;

    /**
     * 0 means nothing has been written yet, so the first successful fix is always saved.
     */
    private long lastWriteTime = 0;
    
    /**
     * Pending option edit, used once by startLocation and then cleared.
     */
    private UpdateHandler handler;
    
    /**
     * Only the context from the first call is used; the context passed on later calls is ignored.
     */
    public static LocationManager getInstance(Context context) {
        if (manager == null) {
            synchronized(LocationManager.class) {
                if (manager == null) {
                    manager = new LocationManager(context);
                }
            }
        }
        return manager;
    }
    
    private LocationManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // Activity.
        appContext = context.getApplicationContext();
        locationClient = new AMapLocationClient(appContext);
        locationClient.setLocationListener(this);
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(false);
        locationOption.setWifiActiveScan(true); 
        locationOption.setMockEnable(false);
        locationOption.setInterval(2000);
        locationClient.setLocationOption(locationOption);
    }
    
    public void startLocation() {
        // The handler runs only while the client is stopped; one set while running waits for a
        // start that follows stopLocation.
        if (handler != null && !locationClient.isStarted()) {
            handler.onHandle(locationOption);
            locationClient.setLocationOption(locationOption);
            handler = null;
        }
        locationClient.startLocation();
    }
    
    public void stopLocation() {
        locationClient.stopLocation();
        // Saves the latest fix even if the 10-second throttle skipped it.
        if (lastLocation != null) {
            writeToDisk(lastLocation);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            // Error code 0 counts as success; any other code goes only to onError and leaves
            // lastLocation and the saved data unchanged.
            if (location.getErrorCode() == 0) {
                AMapLocationWrapper amapLocation = new AMapLocationWrapper(location);
                long curTime = System.currentTimeMillis();
                // For example, after a write at 0 s, a fix at 4 s is not saved and one at 10 s is;
                // lastLocation still takes every fix.
                if (lastWriteTime == 0 || (curTime - lastWriteTime) >= 10*1000) {
                    writeToDisk(amapLocation);
                    lastWriteTime = curTime;
                }
                lastLocation = amapLocation;
                @SuppressWarnings("unchecked")
                LinkedList<LocationListener> curListeners = (LinkedList<LocationListener>) listeners.clone();
                for (LocationListener listener : curListeners) {
                    // Listeners get the raw AMapLocation, not the wrapper.
                    listener.onChanged(location);
                }
            } else {
                @SuppressWarnings("unchecked")
                LinkedList<LocationListener> curListeners = (LinkedList<LocationListener>) listeners.clone();
                for (LocationListener listener : curListeners) {
                    listener.onError(location);
                }
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void writeToDisk(AMapLocationWrapper amapLocation) {
        SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A serialization failure is rethrown unchecked, so it propagates out of
            // onLocationChanged or stopLocation.
            new ObjectOutputStream(baos).writeObject(amapLocation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Hex text is used because the preference is stored as a string.
        String locationStr = StringUtilities.bytesToHexString(baos.toByteArray());
        // commit writes synchronously on the calling thread.
        editor.putString(SP_KEY_LOCATION, locationStr).commit();
    }
    
    public void registerListener(LocationListener listener) {
        // Duplicates are kept: a listener added twice gets each event twice, and unregistering
        // removes one entry.
        listeners.add(listener);
    }
    
    public void unregisterListener(LocationListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Comes from the client itself, so it can differ from lastLocation, which holds only the fixes
     * that passed through here.
     */
    public AMapLocation getLastKnownLocation() {
        return locationClient.getLastKnownLocation();
    }
    
    public AMapLocationWrapper getLastPersistentLocation() {
        // Once a fix has arrived or a saved one has been loaded, it is returned from memory
        // without reading the disk.
        if (lastLocation == null) {
            SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // Null when nothing has been saved yet, in which case the method returns null.
            String locationStr = sp.getString(SP_KEY_LOCATION, null);
            if (locationStr != null) {
                byte[] bytes = StringUtilities.hexStringToBytes(locationStr);
                try {
                    ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
                    // Corrupt or incompatible saved data surfaces as a RuntimeException.
                    lastLocation = (AMapLocationWrapper) input.readObject();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return lastLocation;
    }
    
    public void updateOption(UpdateHandler handler) {
        // Only stored here; a later call replaces an earlier edit that has not yet been applied.
        this.handler = handler; 
    }
    
    /**
     * Edits the shared option object in place, before startLocation reapplies it to the client.
     */
    public interface UpdateHandler {
        
        void onHandle(AMapLocationClientOption option);
        
    }

}
