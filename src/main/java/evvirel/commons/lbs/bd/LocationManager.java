/*
 * Wraps a Baidu LocationClient in one lazily created, process-wide instance that owns the client
 * and its options and fans out each location callback to registered listeners. Successful fixes
 * are kept in memory and saved to SharedPreferences as hex text of their Parcel bytes, at most
 * once per 10 seconds while running and again on stop. getLastPersistentLocation reads that saved
 * fix back when memory is empty. Option changes queued by updateOption take effect only at the
 * next startLocation call made while the client is stopped.
 */
package evvirel.commons.lbs.bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.LinkedList;

import evvirel.commons.util.StringUtilities;

public final class LocationManager implements BDLocationListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LocationManager manager;

    /**
     * 获取单例句柄
     * @param context 上下文
     * @return 单例
     */
    public static LocationManager getInstance(Context context) {
        if (manager == null) {
            synchronized (LocationManager.class) {
                if (manager == null) {
                    manager = new LocationManager(context);
                }
            }
        }
        return manager;
    }

    /**
     * 定位参数可修改
     */
    public interface UpdateHandler {
        void onHandle(LocationClientOption option);
    }

    private static final String SP_NAME = LocationManager.class.getName();

    private static final String SP_KEY_LOCATION = "BD_LOCATION";

    private LocationClient mLocationClient;

    private LocationClientOption mLocationOption;

    private Context mAppContext;

    /**
     * Not synchronized; callbacks iterate a clone, so a listener may register or unregister from
     * inside onChanged or onError without breaking the loop.
     */
    private LinkedList<LocationListener> mListeners = new LinkedList<>();

    private BDLocation mLastLocation;

    /**
     * Zero means nothing has been written yet, which forces the first successful fix to be saved.
     */
    private long mLastWriteTime = 0L;

    /**
     * Pending option change, consumed at most once by startLocation.
     */
    private UpdateHandler mHandler;

    private LocationManager(Context context) {
        // The application context is kept instead of the caller's, since this instance lives for
        // the whole process.
        mAppContext = context.getApplicationContext();
        mLocationClient = new LocationClient(mAppContext);
        mLocationClient.registerLocationListener(this); //注册监听函数
        mLocationOption = new LocationClientOption();
        mLocationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式，高精度，低功耗，仅设备
        mLocationOption.setCoorType("bd09ll");//设置返回结果坐标类型
        mLocationOption.setScanSpan(2000);//设置发起定位请求的间隔时间为2000ms，大于等于1000有效
        mLocationOption.setIsNeedAddress(true);//返回结果是否包含地址
        mLocationOption.setIsNeedLocationDescribe(true);//返回结果是否包含位置语义描述
        mLocationOption.setNeedDeviceDirect(true);//返回结果是否包含设备方向
        mLocationOption.setLocationNotify(true);//设置是否当GPS有效时按照1000ms/次频率输出GPS结果
        mLocationOption.setIgnoreKillProcess(true);//设置定位SDK是否当kill进程时终止
        mLocationOption.setIsNeedLocationDescribe(true);//设置是否需要位置语义化结果
        mLocationOption.setIsNeedLocationPoiList(true);//设置是否需要POI结果
        mLocationOption.SetIgnoreCacheException(false);//设置是否收集Crash信息
        mLocationClient.setLocOption(mLocationOption);
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // The handler is applied only while the client is stopped; if it is already running, the
        // handler stays pending until a start after a stop, and is cleared once used so it runs
        // once.
        if (mHandler != null && !mLocationClient.isStarted()) {
            mHandler.onHandle(mLocationOption);
            mLocationClient.setLocOption(mLocationOption);
            mHandler = null;
        }
        mLocationClient.start();
    }

    public void stopLocation() {
        mLocationClient.stop();
        //停止了有则回写
        if (mLastLocation != null) {
            // Saves the latest fix regardless of the 10-second throttle, so a fix skipped during
            // running is not lost.
            writeToDisk(mLastLocation);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation != null) {
            int errorCode = bdLocation.getLocType();

            // Only these four location types count as success; every other type, including
            // failures, goes to onError.
            if (errorCode == BDLocation.TypeGpsLocation ||
                    errorCode == BDLocation.TypeNetWorkLocation ||
                    errorCode == BDLocation.TypeOffLineLocation ||
                    errorCode == BDLocation.TypeCacheLocation) {
                final long curTime = System.currentTimeMillis();
                //如果是首次回写最后一次定位结果或是过了10s才回写
                //减少磁盘写入,只有10s后才再次进行回写
                if (mLastWriteTime == 0 || (curTime - mLastWriteTime) >= 10 * 1000) {
                    writeToDisk(bdLocation);
                    mLastWriteTime = curTime;
                }
                // Memory is updated on every successful fix, even when the disk write was skipped.
                mLastLocation = bdLocation;
                LinkedList<LocationListener> curListeners = (LinkedList<LocationListener>)mListeners.clone();
                for (LocationListener listener : curListeners) {
                    listener.onChanged(bdLocation);
                }
            } else {
                LinkedList<LocationListener> curListeners = (LinkedList<LocationListener>)mListeners.clone();
                for (LocationListener listener : curListeners) {
                    listener.onError(bdLocation);
                }
            }
        }
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {

    }

    //将结果持久化到磁盘
    private void writeToDisk(BDLocation bdLocation) {
        SharedPreferences sp = mAppContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Parcel parcel = Parcel.obtain();
        bdLocation.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        String locationStr = StringUtilities.bytesToHexString(bytes);
        // commit writes synchronously on the callback thread.
        editor.putString(SP_KEY_LOCATION, locationStr).commit();
    }

    public void registerListener(LocationListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 获取最近的定位，直接透传百度的实现
     * @return 定位信息
     */
    public BDLocation getLastKnownLocation() {
        // Comes from the Baidu client itself, independent of mLastLocation and the saved copy.
        return mLocationClient.getLastKnownLocation();
    }

    /**
     * 获取历史定位
     * 先从内存中取，如果没有则从磁盘中读取，还是没有返回null
     * @return 历史定位，没有返回null
     */
    public BDLocation getLastPersistentLocation() {
        // Disk is read only while memory is empty; once loaded or received, the in-memory fix is
        // returned directly.
        if (mLastLocation == null) {
            SharedPreferences sp = mAppContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String locationStr = sp.getString(SP_KEY_LOCATION, null);
            if (locationStr != null) {
                byte[] bytes = StringUtilities.hexStringToBytes(locationStr);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel reads it.
                parcel.setDataPosition(0);
                mLastLocation = BDLocation.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
        }
        return mLastLocation;
    }

    /**
     * 更新option
     * @param handler option
     */
    public void updateOption(UpdateHandler handler) {
        // Only stored here; a later call before the next start replaces an earlier one.
        mHandler = handler;
    }
}
