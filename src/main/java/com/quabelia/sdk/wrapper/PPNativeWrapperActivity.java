/*
 * Sets up the PSGN library for a native activity: icon position, icon visibility and key are set,
 * then init is called, and the show-icon action runs only after init reports completion. Each
 * onResume calls incrementActivity and each onPause calls decrementActivity, so the two calls stay
 * paired.
 */
package com.quabelia.sdk.wrapper;

import android.app.NativeActivity;
import android.os.Bundle;
import android.view.Gravity;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.util.HashMap;

public class PPNativeWrapperActivity extends NativeActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Gravity.LEFT and Gravity.TOP are bit flags, OR-ed into one int and passed as its decimal
		// string.
		PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.LEFT | Gravity.TOP), this);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, this);
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, "YOUR_PSGN_SECRET_KEY", this);

		PSGN.init(this, new PSGNHandler() {

			// Failure is ignored, so no show action is issued.
			public void onFail(HashMap<String, Object> userInfo) {
			}

			public void onComplete(HashMap<String, Object> userInfo) {
				PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PSGN.incrementActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PSGN.decrementActivity(this);
	}

}
