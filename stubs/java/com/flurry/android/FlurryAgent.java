/*
 * Stand-in for the analytics agent: it sends nothing, and logs under the tag "FlurryAgent" when a
 * session starts and ends. A session is started through the first commit's FlurryStarter.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final FlurryAgent agent = new FlurryAgent();

	boolean initialized;

	public static void onStartSession(Context context, String apiKey) {
		new FlurryStarter(agent, context, false).run();
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended");
	}

	static void initialize(FlurryAgent agent, Context context) {
		agent.initialized = true;
	}

	static void startSession(FlurryAgent agent, Context context, boolean flag) {
		Log.i("FlurryAgent", "session started");
	}
}
