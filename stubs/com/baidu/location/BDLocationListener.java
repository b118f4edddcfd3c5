/*
 * Stand-in for the Baidu location SDK's listener, which no registry serves. See README.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String message, int code);
}
