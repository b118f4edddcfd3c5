/*
 * Stand-in for the Baidu location SDK's fix, which no registry serves. Only the members that
 * evvirel commons calls, plus the setters a fix needs. See README.
 */
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {

    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeCacheLocation = 4;

    private int locType;
    private double latitude;
    private double longitude;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the type and the two coordinates go into the parcel, so any other detail a real SDK fix
     * carries does not survive a parcel round trip here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(locType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
        @Override
        public BDLocation createFromParcel(Parcel source) {
            BDLocation location = new BDLocation();
            location.locType = source.readInt();
            location.latitude = source.readDouble();
            location.longitude = source.readDouble();
            return location;
        }

        @Override
        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
