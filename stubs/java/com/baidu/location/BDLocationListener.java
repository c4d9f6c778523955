/*
 * Stand-in for the Baidu location SDK, which no registry serves: the listener that
 * LocationClient hands each location fix to.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
