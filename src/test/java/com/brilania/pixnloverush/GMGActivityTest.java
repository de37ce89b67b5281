/*
 * Runs GMGActivity, the more-games page, under Robolectric and inspects the WebView it places at
 * the root of its content. The first test opens the page the way the game does, through
 * GameActivity.SDK_GmgOpen and the intent it starts. It then checks the loaded URL, how followed
 * links are routed and the JavaScript bridge. Each of the other tests changes one thing first,
 * network state or the SDK level, to get either the offline asset page or a page without the
 * bridge.
 */
package com.brilania.pixnloverush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GMGActivityTest {

	static ShadowWebView page(GMGActivity gmg) {
		// The WebView must be the first child of the content frame; any wrapping layout would make
		// this cast fail.
		return shadowOf((WebView) ((ViewGroup) gmg.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void showsMoreGamesOnline() throws Exception {
		final GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
		// SDK_GmgOpen is static and takes no activity, yet the intent it starts is recorded on the
		// GameActivity created just above.
		GameActivity.SDK_GmgOpen();
		final Intent open = shadowOf(game).getNextStartedActivity();
		final GMGActivity gmg = Robolectric.buildActivity(GMGActivity.class, open).setup().get();

		// The launcher's static flag reports the page as active once it has been set up.
		assertTrue(LaunchActivity.SDK_GmgActive());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, gmg.getRequestedOrientation());
		final ShadowWebView page = page(gmg);
		assertEquals("http://localhost:8080/mobile/index/xlarge/0/os/Android%2015/device/robolectric/bid/1",
				page.getLastLoadedUrl());

		// Null can stand in for the view here; a followed link leaves the page as a new activity
		// whose data is that link.
		page.getWebViewClient().shouldOverrideUrlLoading(null, "http://localhost:8080/game/2");
		assertEquals(Uri.parse("http://localhost:8080/game/2"), shadowOf(gmg).getNextStartedActivity().getData());
		final Object bridge = page.getJavascriptInterface("GmgBridge");
		// The bridge's class is not visible from here, so goBack is found by reflection, and
		// calling it must close the page.
		bridge.getClass().getMethod("goBack").invoke(bridge);
		assertTrue(gmg.isFinishing());
	}

	@Test
	public void showsTheLocalPageOffline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final GMGActivity gmg = Robolectric.buildActivity(GMGActivity.class).setup().get();
		assertEquals("file:///android_asset/gmg/gmg_phone.html", page(gmg).getLastLoadedUrl());
	}

	@Test
	public void olderWebViewsGetNoBridge() {
		// At API 20 the same online URL is loaded, but no bridge is attached.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT_WATCH);
		final GMGActivity gmg = Robolectric.buildActivity(GMGActivity.class).setup().get();
		assertEquals("http://localhost:8080/mobile/index/xlarge/0/os/Android%2015/device/robolectric/bid/1",
				page(gmg).getLastLoadedUrl());
		assertNull(page(gmg).getJavascriptInterface("GmgBridge"));
	}
}
