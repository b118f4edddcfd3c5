/*
 * Receives Baidu results: onChanged for accepted fix types, onError otherwise.
 */
package evvirel.commons.lbs.bd;

import com.baidu.location.BDLocation;

public interface LocationListener {
    
    void onChanged(BDLocation location);
    
    void onError(BDLocation location);
    
}
