/*
 * Copies every value of an AMapLocation into plain fields when it is constructed, so the snapshot
 * can be stored with Java serialization and read back later. The getters only return these stored
 * copies. The string renderings toStr(), toStr(1..3) and toString() are also captured once in the
 * constructor, because the wrapper keeps no reference to the source location. The elapsed-time and
 * mock-provider values are read only on API levels that support them; otherwise they keep their
 * defaults of 0 and false.
 */
package evvirel.commons.lbs.amap;

import android.annotation.TargetApi;
import android.os.Build;

import com.amap.api.location.AMapLocation;

import java.io.Serializable;

import evvirel.commons.telephony.TelephonyMgr;

public class AMapLocationWrapper implements Serializable {

    /**
     * Fixed serialization id: if it changes, snapshots persisted earlier fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String provider;
    private long time;
    private long elapsedRealtimeNanos;
    private double latitude;
    private double longitude;
    /**
     * Each hasX flag records whether the source carried that value, and the value itself is copied
     * either way, so check the flag before trusting the value.
     */
    private boolean hasAltitude;
    private double altitude;
    private boolean hasSpeed;
    private float speed;
    private boolean hasBearing;
    private float bearing;
    private boolean hasAccuracy;
    private float accuracy;
    private boolean isFromMockProvider;

    private String adCode;
    private String address;
    private String city;
    private String cityCode;
    private String country;
    private String district;
    private int errorCode;
    private String errorInfo;
    private String locationDetail;
    private int locationType;
    private String poiName;
    private String province;
    private int satellites;
    private String street;
    private String streetNum;

    /**
     * Text renderings cached at construction; toStr1 to toStr3 hold the results of toStr(1) to
     * toStr(3).
     */
    private String toStr;
    private String toStr1;
    private String toStr2;
    private String toStr3;
    private String toString;

    /**
     * The annotation only tells lint that this method targets API 18; the runtime sdkVersion
     * checks below are what keep the newer calls off older devices.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public AMapLocationWrapper(AMapLocation location) {
        this.provider = location.getProvider();
        this.time = location.getTime();
        // Read once and reused for both version guards.
        int sdkVersion = TelephonyMgr.getSDKVersion();
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 this field stays 0.
            this.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        }
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.hasAltitude = location.hasAltitude();
        this.altitude = location.getAltitude();
        this.hasSpeed = location.hasSpeed();
        this.speed = location.getSpeed();
        this.hasBearing = location.hasBearing();
        this.bearing = location.getBearing();
        this.hasAccuracy = location.hasAccuracy();
        this.accuracy = location.getAccuracy();
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 this field stays false.
            this.isFromMockProvider = location.isFromMockProvider();
        }
        this.adCode = location.getAdCode();
        this.address = location.getAddress();
        this.city = location.getCity();
        this.cityCode = location.getCityCode();
        this.country = location.getCountry();
        this.district = location.getDistrict();
        this.errorCode = location.getErrorCode();
        this.errorInfo = location.getErrorInfo();
        this.locationDetail = location.getLocationDetail();
        this.locationType = location.getLocationType();
        this.poiName = location.getPoiName();
        this.province = location.getProvince();
        this.satellites = location.getSatellites();
        this.street = location.getStreet();
        this.streetNum = location.getStreetNum();
        // Every rendering is taken now, since the wrapper cannot ask the source location again
        // after construction.
        this.toStr = location.toStr();
        this.toStr1 = location.toStr(1);
        this.toStr2 = location.toStr(2);
        this.toStr3 = location.toStr(3);
        this.toString = location.toString();
    }

    public String getProvider() {
        return provider;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean hasBearing() {
        return hasBearing;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean isFromMockProvider() {
        return isFromMockProvider;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCountry() {
        return country;
    }

    public String getDistrict() {
        return district;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getProvince() {
        return province;
    }

    public int getSatellites() {
        return satellites;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String toStr() {
        return toStr;
    }

    /**
     * Maps 1, 2 and 3 to the cached renderings, so toStr(2) returns toStr2; any other value, such
     * as 0 or 4, throws IllegalArgumentException.
     */
    public String toStr(int iT) {
        if (iT == 1) {
            return toStr1;
        } else if (iT == 2) {
            return toStr2;
        } else if (iT == 3) {
            return toStr3;
        }
        throw new IllegalArgumentException("parameter iT could be one of [1,2,3]");
    }

    @Override
    public String toString() {
        return toString;
    }

}
