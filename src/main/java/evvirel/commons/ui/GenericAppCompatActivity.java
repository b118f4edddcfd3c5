/*
 * Gives an AppCompatActivity the same refresh and permission handling as the plain base activity.
 * It reuses that class's RefreshTypeMap and shared RefreshBroadcastReceiver, so both kinds of
 * activity bind into one receiver. Subclasses bind refresh types in onCreate. Changes in resumed
 * state decide whether a broadcast runs now or is queued, and permission results are matched to
 * their callbacks by request code.
 */
package evvirel.commons.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evvirel.commons.telephony.TelephonyMgr;

/**
 * 1. Refresh refreshes the Activity<br>
 * 2. Compatible with the runtime permission of Android6.0
 */
public class GenericAppCompatActivity extends AppCompatActivity {

	/**
	 * Package-private so the shared receiver can read it when deciding to run or queue a refresh;
	 * onResume and onPause keep it current.
	 */
	boolean isResumed = false;
	private boolean shouldRefreshNextTime = false;
	private boolean mCalled = false;
	
	private Map<Integer, PermissionCallback> mPermissionCallbacks = new HashMap<Integer, PermissionCallback>();
	private int mPermissionRequestCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Map<String, RefreshTypeCallback> binder = new GenericActivity.RefreshTypeMap();
		mCalled = false;
		this.bindRefreshTypes(binder);
		// An override of bindRefreshTypes that skips super is caught here as
		// IllegalStateException.
		if(!mCalled)
			throw new IllegalStateException("super not called in 'bindRefreshTypes'.");
		if(binder.size() > 0) {
			GenericActivity.RefreshBroadcastReceiver refreshBroadcastReceiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
			// Registers the shared receiver on first use; an activity of either base class may be
			// the one that does so.
			if(refreshBroadcastReceiver == null)
				refreshBroadcastReceiver = GenericActivity.RefreshBroadcastReceiver.registerReceiver(this);
			refreshBroadcastReceiver.bindRefreshTypes(this, binder);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.isResumed = true;
		// A pending restart replaces the queue replay; the queued entries go when onDestroy
		// unbinds this activity.
		if(shouldRefreshNextTime) {
			shouldRefreshNextTime = false;
			this.refreshImmediately();
		} else {
			GenericActivity.RefreshBroadcastReceiver refreshBroadcastReceiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
			if(refreshBroadcastReceiver != null)
				refreshBroadcastReceiver.executeCache(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.isResumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GenericActivity.RefreshBroadcastReceiver refreshBroadcastReceiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
		if(refreshBroadcastReceiver != null)
			refreshBroadcastReceiver.unBindRefreshTypes(this);
	}
	
	public void requestPermissionsIfNeeded(String[] permissions, PermissionCallback callback) {
		List<String> permissionList = new ArrayList<String>(permissions.length);
		for(String permission : permissions)
			if(!callback.hasPermission(this, permission))
				permissionList.add(permission);
		if(permissionList.isEmpty()) {
			callback.onGranted();
		} else {
			// Codes wrap so they stay within 1..MAX_REQUEST_CODE.
			if(mPermissionRequestCode >= PermissionCallback.MAX_REQUEST_CODE) mPermissionRequestCode = 0;
			mPermissionRequestCode++;
			int curCode = mPermissionRequestCode;
			ActivityCompat.requestPermissions(this,	permissionList.toArray(new String[permissionList.size()]), curCode);
			// A callback still pending under a reused code is replaced.
			mPermissionCallbacks.put(curCode, callback);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each callback fires at most once because it is removed before use; unknown codes are
		// ignored.
		PermissionCallback callback = mPermissionCallbacks.remove(requestCode);
		if(callback != null) {
			List<String> deniedPermissions = new ArrayList<String>(permissions.length);
			for(int i=0; i<grantResults.length; i++) {
				if(grantResults[i] == PackageManager.PERMISSION_DENIED)
					deniedPermissions.add(permissions[i]);
			}
			// Empty result arrays mean the request was cancelled, which is reported as a denial.
			if(deniedPermissions.isEmpty() && grantResults.length > 0) {
				callback.onGranted();
			} else {
				String deniedMsg = callback.getDeniedMsg(this);
				callback.onDenied(this, deniedMsg, deniedPermissions);
			}
		}
	}

	/**
	 * Overrides must call super, or onCreate throws.
	 */
	protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
		mCalled = true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void recreate() {
		// On SDK versions below Honeycomb, recreate falls back to refresh.
		if(TelephonyMgr.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			super.recreate();
		} else {
			this.refresh();
		}
	}

	public void refresh() {
		if(this.isResumed) {
			this.refreshImmediately();
		} else {
			this.shouldRefreshNextTime = true;
		}
	}

	/**
	 * Finishes and restarts with the same Intent, without transition animations.
	 */
	private void refreshImmediately() {
		Intent intent = this.getIntent();
		this.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.finish();
        this.overridePendingTransition(0, 0);
        this.startActivity(intent);
	}
	
}
