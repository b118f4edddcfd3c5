/*
 * Gives an Activity a broadcast-driven refresh mechanism and a callback wrapper for runtime
 * permission requests. In onCreate the subclass fills a map from refresh type to callback. A
 * non-empty map is bound to one process-wide receiver, which is registered on first need and
 * unregistered once no activity or fragment is bound to it. The receiver runs a matching callback
 * at once for a resumed screen and queues it otherwise, and onResume replays the queue. Each
 * permission request gets an incrementing code, and its callback waits under that code until the
 * result arrives.
 */
package evvirel.commons.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import evvirel.commons.telephony.TelephonyMgr;

/**
 * 1. Refresh refreshes the Activity<br>
 * 2. Compatible with the runtime permission of Android6.0
 */
public class GenericActivity extends Activity {

	/**
	 * Set by onResume and cleared by onPause; the shared receiver reads it to decide between
	 * running a refresh now and queueing it.
	 */
	private boolean isResumed = false;
	/**
	 * Set when refresh is called while paused, so the restart happens on the next onResume
	 * instead.
	 */
	private boolean shouldRefreshNextTime = false;
	/**
	 * Set by the base bindRefreshTypes; onCreate uses it to detect an override that did not call
	 * super.
	 */
	private boolean mCalled = false;
	
	/**
	 * Pending permission callbacks keyed by request code; each entry stays from the request until
	 * its result arrives.
	 */
	private Map<Integer, PermissionCallback> mPermissionCallbacks = new HashMap<Integer, PermissionCallback>();
	/**
	 * Last code handed out; codes run from 1 to MAX_REQUEST_CODE and then wrap back to 1.
	 */
	private int mPermissionRequestCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// RefreshTypeMap rejects duplicate keys, so binding the same type twice in one activity
		// throws IllegalArgumentException.
		Map<String, RefreshTypeCallback> binder = new RefreshTypeMap();
		// The flag is reset before the call and checked after it, so an override that skips super
		// fails at once with IllegalStateException.
		mCalled = false;
		this.bindRefreshTypes(binder);
		if(!mCalled)
			throw new IllegalStateException("super not called in 'bindRefreshTypes'.");
		// An activity that binds nothing never registers or touches the shared receiver.
		if(binder.size() > 0) {
			// The receiver is a static singleton: the first binding activity registers it and
			// later ones reuse it.
			RefreshBroadcastReceiver refreshBroadcastReceiver = RefreshBroadcastReceiver.findReceiver();
			if(refreshBroadcastReceiver == null)
				refreshBroadcastReceiver = RefreshBroadcastReceiver.registerReceiver(this);
			refreshBroadcastReceiver.bindRefreshTypes(this, binder);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.isResumed = true;
		// A deferred restart takes priority over the queue; any refreshes still queued are dropped
		// when onDestroy unbinds this activity.
		if(shouldRefreshNextTime) {
			shouldRefreshNextTime = false;
			this.refreshImmediately();
		} else {
			// Otherwise refreshes queued while paused are replayed, through a posted message
			// rather than inside onResume.
			RefreshBroadcastReceiver refreshBroadcastReceiver = RefreshBroadcastReceiver.findReceiver();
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
		// Unbinding the last activity or fragment also unregisters the shared receiver.
		RefreshBroadcastReceiver refreshBroadcastReceiver = RefreshBroadcastReceiver.findReceiver();
		if(refreshBroadcastReceiver != null)
			refreshBroadcastReceiver.unBindRefreshTypes(this);
	}
	
	/**
	 * Requests only the permissions the callback reports as missing. If none are missing,
	 * onGranted runs synchronously and no request is made.
	 */
	public void requestPermissionsIfNeeded(String[] permissions, PermissionCallback callback) {
		List<String> permissionList = new ArrayList<String>(permissions.length);
		for(String permission : permissions)
			if(!callback.hasPermission(this, permission))
				permissionList.add(permission);
		if(permissionList.isEmpty()) {
			callback.onGranted();
		} else {
			// Keeps codes in 1..MAX_REQUEST_CODE: when the counter already equals the limit it
			// resets to 0, and the increment then gives 1.
			if(mPermissionRequestCode >= PermissionCallback.MAX_REQUEST_CODE) mPermissionRequestCode = 0;
			mPermissionRequestCode++;
			int curCode = mPermissionRequestCode;
			ActivityCompat.requestPermissions(this,	permissionList.toArray(new String[permissionList.size()]), curCode);
			// Stored after the request call; a callback still pending under a reused code is
			// overwritten.
			mPermissionCallbacks.put(curCode, callback);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Removing the entry makes each callback fire at most once; results for unknown codes are
		// ignored.
		PermissionCallback callback = mPermissionCallbacks.remove(requestCode);
		if(callback != null) {
			List<String> deniedPermissions = new ArrayList<String>(permissions.length);
			// Pairs entries of permissions and grantResults by index, so the two arrays must line
			// up.
			for(int i=0; i<grantResults.length; i++) {
				if(grantResults[i] == PackageManager.PERMISSION_DENIED)
					deniedPermissions.add(permissions[i]);
			}
			// Empty result arrays mean the request was cancelled, which is reported as a denial.
			if(deniedPermissions.isEmpty() && grantResults.length > 0) {
				callback.onGranted();
			} else {
				// onDenied can get an empty list here when the result arrays were empty.
				String deniedMsg = callback.getDeniedMsg(this);
				callback.onDenied(this, deniedMsg, deniedPermissions);
			}
		}
	}

	/**
	 * Override this to put refresh types into the binder. The override must call super, which sets
	 * mCalled, or onCreate throws.
	 */
	protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
		mCalled = true;
	}

	/**
	 * A HashMap that refuses to overwrite: putting a key that already exists throws instead of
	 * replacing the callback.
	 */
	public static class RefreshTypeMap extends HashMap<String, RefreshTypeCallback> {
		
		private static final long serialVersionUID = 1L;

		@Override
		public RefreshTypeCallback put(String key, RefreshTypeCallback value) {
			if(containsKey(key)) throw new IllegalArgumentException("the type '" + key
					+ "' is already exist in this map.");
			return super.put(key, value);
		}

		@Override
		public void putAll(Map<? extends String, ? extends RefreshTypeCallback> mapData) {
			// All keys are checked before any are inserted, so a failing putAll leaves the map
			// unchanged.
			for(String curKey : mapData.keySet())
				if(containsKey(curKey)) throw new IllegalArgumentException("the type '" + curKey
						+ "' is already exist in this map.");
			super.putAll(mapData);
		}
		
	}
	
	/**
	 * Builds a broadcast whose action is the package name plus the suffix, limited to this
	 * package, which matches the receiver's filter. The send runs on the main thread: inline when
	 * already there, otherwise posted to a main-looper Handler.
	 */
	public static void sendRefresh(final Context context, final String refreshType, final Bundle bundle) {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(context.getPackageName() + RefreshBroadcastReceiver.RECEIVER_INTENT_ACTION_SUFFIX);
				intent.setPackage(context.getPackageName());
				intent.putExtra(RefreshBroadcastReceiver.RECEIVER_INTENT_KEY_TYPE, refreshType);
				if(bundle != null)
					intent.putExtra(RefreshBroadcastReceiver.RECEIVER_INTENT_KEY_DATA, bundle);
				context.sendBroadcast(intent);
			}
			
		};
		if(Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * Process-wide receiver. It holds a binding for each activity and fragment, each with its own
	 * queue of refreshes that arrived while that screen was paused.
	 */
	public static class RefreshBroadcastReceiver extends BroadcastReceiver {

		public static final String RECEIVER_INTENT_ACTION_SUFFIX = "@EVVIREL_COMMONS_REFRESHBROADCASTRECEIVER";
		public static final String RECEIVER_INTENT_KEY_TYPE = "TYPE";
		public static final String RECEIVER_INTENT_KEY_DATA = "DATA";
		
		
		/**
		 * Each mCacheRefresh entry is a two-element array: the broadcast's Bundle, which may be
		 * null, then the callback to call with it.
		 */
		private static class RefreshWrapper {
			private Map<String, RefreshTypeCallback> mRefreshTypes;
			private List<Object[]> mCacheRefresh = new LinkedList<Object[]>();
			
			public RefreshWrapper(Map<String, RefreshTypeCallback> refreshTypes) {
				mRefreshTypes = refreshTypes;
			}
		}

		/**
		 * The single registered instance, or null when none is registered.
		 */
		private static RefreshBroadcastReceiver RECEIVER;
		
		public static RefreshBroadcastReceiver findReceiver() {
			return RECEIVER;
		}

		/**
		 * Throws if an instance is already registered, so callers check findReceiver first.
		 * Registers on the application context rather than on the calling activity, and as not
		 * exported.
		 */
		public static RefreshBroadcastReceiver registerReceiver(Context context) {
			if(RECEIVER != null)
				throw new IllegalStateException("already registered.");
			RefreshBroadcastReceiver receiver = new RefreshBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName() + RefreshBroadcastReceiver.RECEIVER_INTENT_ACTION_SUFFIX);
			ContextCompat.registerReceiver(context.getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			RECEIVER = receiver;
			return receiver;
		}

		private static void unregisterReceiver(Context context) {
			if(RECEIVER != null) {
				// Uses the application context, the same context registerReceiver registered with.
				context.getApplicationContext().unregisterReceiver(RECEIVER);
				RECEIVER = null;
			}
		}

		private Map<Activity, RefreshWrapper> mActivityRefreshes = new HashMap<Activity, RefreshWrapper>();
		private Map<Fragment, RefreshWrapper> mFragmentRefreshes = new HashMap<Fragment, RefreshWrapper>();
		/**
		 * Tied to the looper of the thread that builds the receiver, which is the thread calling
		 * registerReceiver.
		 */
		private Handler mUIHandler = new Handler();

		private RefreshBroadcastReceiver() {}

		public void bindRefreshTypes(Activity activity, Map<String, RefreshTypeCallback> refreshTypes) {
			mActivityRefreshes.put(activity, new RefreshWrapper(refreshTypes));
		}

		public void unBindRefreshTypes(Activity activity) {
			mActivityRefreshes.remove(activity);
			// When both maps are empty, the receiver is unregistered and the static reference
			// cleared, so the next binding registers a new one.
			if(mActivityRefreshes.size() <= 0
					&& mFragmentRefreshes.size() <= 0)
				unregisterReceiver(activity);
		}

		public void bindRefreshTypes(Fragment fragment, Map<String, RefreshTypeCallback> refreshTypes) {
			mFragmentRefreshes.put(fragment, new RefreshWrapper(refreshTypes));
		}

		public void unBindRefreshTypes(Fragment fragment) {
			mFragmentRefreshes.remove(fragment);
			if(mActivityRefreshes.size() <= 0
					&& mFragmentRefreshes.size() <= 0)
				unregisterReceiver(fragment.getActivity());
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra(RefreshBroadcastReceiver.RECEIVER_INTENT_KEY_TYPE);
			final Bundle data = intent.getBundleExtra(RefreshBroadcastReceiver.RECEIVER_INTENT_KEY_DATA);
			
			Set<Entry<Activity, RefreshWrapper>> activityEntries = mActivityRefreshes.entrySet();
			for(Entry<Activity, RefreshWrapper> entry : activityEntries) {
				RefreshWrapper refreshes = entry.getValue();
				RefreshTypeCallback callback = refreshes.mRefreshTypes.get(type);
				if(callback != null) {
					Activity activity = entry.getKey();
					// Stays null for activities that are none of the three known base classes;
					// their callbacks are then neither run nor queued.
					Boolean isResumed = null;
					if(activity instanceof GenericActivity) {
						isResumed = ((GenericActivity) activity).isResumed;
					}
					else if (activity instanceof GenericFragmentActivity) {
						isResumed = ((GenericFragmentActivity) activity).isResumed;
					}
					else if (activity instanceof GenericAppCompatActivity) {
						isResumed = ((GenericAppCompatActivity) activity).isResumed;
					}
					if(isResumed != null) {
						if(isResumed) {
							callback.onRefresh(data);
						} else {
							// Queued in arrival order and replayed by executeCache when the
							// activity resumes.
							refreshes.mCacheRefresh.add(new Object[] {data, callback});
						}
					}
				}
			}
			Set<Entry<Fragment, RefreshWrapper>> entries = mFragmentRefreshes.entrySet();
			for(Entry<Fragment, RefreshWrapper> entry : entries) {
				RefreshWrapper refreshes = entry.getValue();
				RefreshTypeCallback callback = refreshes.mRefreshTypes.get(type);
				if(callback != null) {
					Fragment fragment = entry.getKey();
					// Fragments use their own resumed state; their queue is replayed by
					// executeCache(Fragment).
					if(fragment.isResumed()) {
						callback.onRefresh(data);
					} else {
						refreshes.mCacheRefresh.add(new Object[] {data, callback});
					}
				}
			}
		}

		/**
		 * Posts the replay rather than running it, so the callbacks run in a later message on the
		 * handler's looper, in arrival order. The queue is cleared only after every queued
		 * callback has run.
		 */
		public void executeCache(final Activity activity) {
			final RefreshWrapper wrapper = mActivityRefreshes.get(activity);
			if(wrapper != null && wrapper.mCacheRefresh.size() > 0) {
				mUIHandler.post(new Runnable() {
					
					@Override
					public void run() {
						for(Object[] refresh : wrapper.mCacheRefresh)
							((RefreshTypeCallback) refresh[1]).onRefresh((Bundle) refresh[0]);
						wrapper.mCacheRefresh.clear();
					}
					
				});
			}
		}

		/**
		 * Same replay as the activity version, for fragment bindings.
		 */
		public void executeCache(final Fragment fragment) {
			final RefreshWrapper wrapper = mFragmentRefreshes.get(fragment);
			if(wrapper != null && wrapper.mCacheRefresh.size() > 0) {
				mUIHandler.post(new Runnable() {
					
					@Override
					public void run() {
						for(Object[] refresh : wrapper.mCacheRefresh)
							((RefreshTypeCallback) refresh[1]).onRefresh((Bundle) refresh[0]);
						wrapper.mCacheRefresh.clear();
					}
					
				});
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void recreate() {
		// When the reported SDK version is below Honeycomb, the platform recreate is not called
		// and the activity falls back to refresh's finish-and-restart.
		if(TelephonyMgr.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			super.recreate();
		} else {
			this.refresh();
		}
	}

	/**
	 * Restarts now if resumed; otherwise shouldRefreshNextTime defers the restart to onResume.
	 */
	public void refresh() {
		if(this.isResumed) {
			this.refreshImmediately();
		} else {
			this.shouldRefreshNextTime = true;
		}
	}

	/**
	 * Restarts with the same Intent by finishing this instance and starting a new one. Transition
	 * animations are suppressed on both sides.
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
