/*
 * Does the same PSGN setup as the native wrapper, but for an ordinary Activity: properties first,
 * then init, with the icon shown only once init completes, plus paired increment and decrement
 * calls on resume and pause.
 */
package com.quabelia.sdk.wrapper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.util.HashMap;

public class PPWrapperActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.LEFT | Gravity.TOP), this);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, this);
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, "YOUR_PSGN_SECRET_KEY", this);

		// The handler runs PSGN.doAction only when onComplete fires.
		PSGN.init(this, new PSGNHandler() {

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
		// This runs after super.onPause, mirroring the increment made in onResume.
		PSGN.decrementActivity(this);
	}

}
