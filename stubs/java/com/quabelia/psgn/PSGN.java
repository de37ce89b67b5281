/*
 * Stand-in for the social gaming service: it reaches no server. It keeps what it is told (the
 * properties, the actions asked for, how many activities are in), and init completes at once.
 */
package com.quabelia.psgn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PSGN {

	public static final Map<String, String> properties = new HashMap<String, String>();
	public static final List<String> actions = new ArrayList<String>();
	public static int activities = 0;

	public static void setProperty(String name, String value, Context context) {
		properties.put(name, value);
	}

	public static void init(Context context, PSGNHandler handler) {
		handler.onComplete(new HashMap<String, Object>());
	}

	public static void doAction(String action) {
		actions.add(action);
	}

	public static void incrementActivity(Context context) {
		activities++;
	}

	public static void decrementActivity(Context context) {
		activities--;
	}
}
