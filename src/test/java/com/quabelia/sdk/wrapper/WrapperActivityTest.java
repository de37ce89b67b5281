/*
 * Checks that both wrapper activities, one plain and one built on NativeActivity, join PSGN during
 * setup. Each must set the icon gravity, icon and key properties, ask for the icon once, count
 * itself in once resumed and count itself out on pause. The shadow lets the NativeActivity-based
 * wrapper be created under Robolectric. PSGN keeps all of this in static fields, so forget empties
 * them before each test, and joinsTheSdk holds the checks both tests share.
 */
package com.quabelia.sdk.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrapperActivityTest.ShadowNativeActivity.class)
public class WrapperActivityTest {

	/**
	 * The host's part of NativeActivity: its own onCreate loads the game's native code through a
	 * class loader that Robolectric does not have, so only Activity's part of it runs here.
	 */
	@Implements(NativeActivity.class)
	public static class ShadowNativeActivity extends ShadowActivity {
		@RealObject
		NativeActivity real;

		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
			// Calls Activity's onCreate directly and skips NativeActivity's own, so the wrapper's
			// onCreate still gets the framework's part.
			reflector(ActivityOnCreate.class, real).onCreate(savedInstanceState);
		}
	}

	@ForType(Activity.class)
	interface ActivityOnCreate {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

	@Before
	public void forget() {
		// The statics keep their values between calls, so each test starts from empty properties
		// and actions and a zero count.
		PSGN.properties.clear();
		PSGN.actions.clear();
		PSGN.activities = 0;
	}

	static void joinsTheSdk(ActivityController<? extends Activity> controller) {
		controller.setup();
		assertEquals("51", PSGN.properties.get(PSGNConst.PROPERTY_ICON_GRAVITY));
		assertEquals(PSGNConst.PROPERTY_VALUE_ICON_SHOW, PSGN.properties.get(PSGNConst.PROPERTY_ICON));
		assertEquals("YOUR_PSGN_SECRET_KEY", PSGN.properties.get(PSGNConst.PROPERTY_SECRET_KEY));
		assertEquals(List.of(PSGNConst.PSGN_SHOW_ICON), PSGN.actions);
		// Setup takes the activity through resume, which counts it in once; pause brings the count
		// back to zero.
		assertEquals(1, PSGN.activities);
		controller.pause();
		assertEquals(0, PSGN.activities);
	}

	@Test
	public void wrapperJoinsTheSdk() {
		joinsTheSdk(Robolectric.buildActivity(PPWrapperActivity.class));
	}

	@Test
	public void nativeWrapperJoinsTheSdk() {
		joinsTheSdk(Robolectric.buildActivity(PPNativeWrapperActivity.class));
	}
}
