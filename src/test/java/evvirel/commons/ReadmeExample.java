/*
 * Shows two uses of GenericActivity. The first maps a refresh type name to a callback that reloads
 * the screen. The second asks for fine location permission before starting location updates.
 */
package evvirel.commons;

import android.Manifest;
import android.os.Bundle;

import java.util.Map;

import evvirel.commons.lbs.amap.LocationManager;
import evvirel.commons.ui.GenericActivity;
import evvirel.commons.ui.PermissionCallback;
import evvirel.commons.ui.RefreshTypeCallback;

/** The README's example, kept here so that it compiles. */
public class ReadmeExample extends GenericActivity {

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        // The base class is called before "profile" is added, so both sets of entries end up in
        // the same map.
        super.bindRefreshTypes(binder);
        // GenericActivity.sendRefresh(context, "profile", bundle) from anywhere in the app lands here.
        binder.put("profile", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                refresh();
            }
        });
    }

    void locate() {
        // startLocation is reached only from onGranted, once the permission is held.
        requestPermissionsIfNeeded(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionCallback() {
            @Override
            public void onGranted() {
                LocationManager.getInstance(ReadmeExample.this).startLocation();
            }
        });
    }
}
