/*
 * Singleton around a Baidu LocationClient; init must run before the other public methods, which
 * otherwise throw IllegalStateException through checkInit. The client starts when the listener set
 * gains its first member and stops when the set empties, and at that point the last fix is saved.
 * Fixes of the GPS, offline, network or cache type update mLastLocation and are saved to
 * SharedPreferences at most once per 10 seconds as Base64 text of the parceled BDLocation. Every
 * callback reaches the listeners through mMainHandler, and getLastPersistentLocation falls back to
 * the saved copy.
 */
package evvirel.commons.lbs.bd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcel;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import java.util.LinkedHashSet;

import evvirel.commons.util.Base64;
import evvirel.commons.util.LogManager;

public final class BDLocationManager implements BDLocationListener {
    
    private static final String SP_NAME = BDLocationManager.class.getName();

    private static final String SP_KEY_LOCATION = "BD_LOCATION";
    
    private static BDLocationManager manager;
    
    private Context mAppContext;

    private LocationClient mLocationClient;

    /**
     * Being a set, it holds a listener only once even if registered twice, and delivers callbacks
     * in registration order.
     */
    private LinkedHashSet<LocationListener> mListeners = new LinkedHashSet<>();
    
    private BDLocation mLastLocation;

    /**
     * 0 means nothing has been saved yet, so the first accepted fix is always written.
     */
    private long mLastWriteTime = 0;
    
    /**
     * Bound to the Looper of the thread that first calls getInstance, so posted callbacks run
     * there; that thread must have a Looper or construction throws.
     */
    private Handler mMainHandler = new Handler();
    
    public static BDLocationManager getInstance() {
        if (manager == null) {
            synchronized(BDLocationManager.class) {
                if (manager == null) {
                    manager = new BDLocationManager();
                }
            }
        }
        return manager;
    }
    
    private BDLocationManager() {
    }
    
    /**
     * Only the first call takes effect, and later calls return early even with a different context
     * or handler; a null handler selects the defaults below.
     */
    public void init(Context context, OptionHandler handler) {
        if (mLocationClient != null) {
            return;
        }
        mAppContext = context.getApplicationContext();
        mLocationClient = new LocationClient(mAppContext);
        LocationClientOption locationOption = new LocationClientOption();
        if (handler == null) {
            handler = new OptionHandler() {
                @Override
                public void onHandle(LocationClientOption option) {
                    // Defaults: bd09ll coordinates, a 2000 ms scan span, address, location
                    // description, POI list and device direction.
                    option.setLocationMode(LocationMode.Hight_Accuracy );
                    option.setCoorType("bd09ll");
                    option.setScanSpan(2000);
                    option.setIsNeedAddress(true);
                    option.setIsNeedLocationDescribe(true);
                    option.setNeedDeviceDirect(true);
                    option.setLocationNotify(true);
                    option.setIgnoreKillProcess(true);
                    option.setIsNeedLocationDescribe(true);
                    option.setIsNeedLocationPoiList(true);
                    option.SetIgnoreCacheException(false);
                }
            };
        }
        // The handler fills in the options before they are set on the client; the client is not
        // started here but by the first registerListener.
        handler.onHandle(locationOption);
        mLocationClient.setLocOption(locationOption);
        mLocationClient.registerLocationListener(this);
    }
    
    private void checkInit() {
        if (mLocationClient == null) {
            throw new IllegalStateException("please call init method first.");
        }
    }
    
    public void registerListener(LocationListener listener) {
        checkInit();
        mListeners.add(listener);
        // The client starts whenever the set holds exactly one listener after the add, which
        // includes the first registration.
        if (mListeners.size() == 1) {
            mLocationClient.start();
        }
    }
    
    public void unregisterListener(LocationListener listener) {
        checkInit();
        mListeners.remove(listener);
        // The client stops once the set is empty, even when an unknown listener is removed from an
        // already empty set, and the last fix is saved at the same time.
        if (mListeners.size() <= 0) {
            mLocationClient.stop();
            if (mLastLocation != null) {
                writeToDisk(mLastLocation);
            }
        }
    }

    @Override
    public void onReceiveLocation(final BDLocation location) {
        if (location != null) {
            int type = location.getLocType();
            // Only these four types count as a fix; any other type goes to onError and leaves the
            // stored and saved state unchanged.
            if (type == BDLocation.TypeGpsLocation
                    || type == BDLocation.TypeOffLineLocation
                    || type == BDLocation.TypeNetWorkLocation
                    || type == BDLocation.TypeCacheLocation) {
                long curTime = System.currentTimeMillis();
                // For example, after a write at 0 s, a fix at 4 s is not saved and one at 10 s is.
                if (mLastWriteTime == 0 || (curTime - mLastWriteTime) >= 10*1000) {
                    writeToDisk(location);
                    mLastWriteTime = curTime;
                }
                mLastLocation = location;
                // The callback runs later on the handler's thread, by which time mLastLocation may
                // already hold a newer fix.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        @SuppressWarnings("unchecked")
                        LinkedHashSet<LocationListener> curListeners = (LinkedHashSet<LocationListener>) mListeners.clone();
                        for (LocationListener listener : curListeners) {
                            listener.onChanged(location);
                        }
                    }
                });
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        @SuppressWarnings("unchecked")
                        LinkedHashSet<LocationListener> curListeners = (LinkedHashSet<LocationListener>) mListeners.clone();
                        for (LocationListener listener : curListeners) {
                            listener.onError(location);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConnectHotSpotMessage(String message, int code) {
    }

    @SuppressLint("CommitPrefEdits")
    private void writeToDisk(BDLocation bdLocation) {
        // Any failure while parceling or encoding is logged and the write is skipped, instead of
        // being thrown.
        String locationStr = null;
        try {
            Parcel parcel = Parcel.obtain();
            bdLocation.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            // The parcel bytes are Base64-encoded so they fit in a string preference.
            locationStr = Base64.encode(bytes);
        } catch (Exception e) {
            LogManager.logE(BDLocationManager.class, "write to disk failed.", e);
            return;
        }
        SharedPreferences sp = mAppContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        sp.edit().putString(SP_KEY_LOCATION, locationStr).commit();
    }
    
    /**
     * Comes from the client, not from the saved data.
     */
    public BDLocation getLastKnownLocation() {
        checkInit();
        return mLocationClient.getLastKnownLocation();
    }
    
    public BDLocation getLastPersistentLocation() {
        checkInit();
        // Loaded from disk only while nothing is held in memory; after a successful load, the
        // in-memory copy is returned.
        if (mLastLocation == null) {
            mLastLocation = getFromDisk();
        }
        return mLastLocation;
    }
    
    private BDLocation getFromDisk() {
        SharedPreferences sp = mAppContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String locationStr = sp.getString(SP_KEY_LOCATION, null);
        if (locationStr != null) {
            BDLocation location = null;
            try {
                byte[] bytes = Base64.decode(locationStr);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // The position is reset to 0 after unmarshall so that createFromParcel reads from
                // the start.
                parcel.setDataPosition(0);
                location = BDLocation.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (Exception e) {
                // On failure this returns null, which looks the same as having nothing saved;
                // mLastLocation stays null, so the next call tries again.
                LogManager.logE(BDLocationManager.class, "get from disk failed.", e);
            }
            return location;
        }
        return null;
    }
    
    /**
     * Receives a fresh option object to configure during init, before it is set on the client.
     */
    public interface OptionHandler {        
        void onHandle(LocationClientOption option);
    }

}
