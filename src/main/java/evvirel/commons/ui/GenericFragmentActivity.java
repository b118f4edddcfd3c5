/*
 * Tracks whether the activity is between onResume and onPause, in a package-visible flag that
 * other code in the package reads.
 */
package evvirel.commons.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * FragmentActivity whose resume state GenericActivity.RefreshBroadcastReceiver reads.
 */
public class GenericFragmentActivity extends FragmentActivity {

	boolean isResumed = false;

	@Override
	protected void onResume() {
		super.onResume();
		this.isResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.isResumed = false;
	}

}
