/*
 * Receives AMap results: onChanged for fixes with error code 0, onError otherwise.
 */
package evvirel.commons.lbs.amap;

import com.amap.api.location.AMapLocation;

public interface LocationListener {
    
    void onChanged(AMapLocation location);
    
    void onError(AMapLocation location);
    
}
