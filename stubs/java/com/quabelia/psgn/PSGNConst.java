/*
 * Stand-in for the social gaming service's names of properties and actions.
 */
package com.quabelia.psgn;

public final class PSGNConst {

	public static final String PROPERTY_ICON_GRAVITY = "icon_gravity";
	public static final String PROPERTY_ICON = "icon";
	public static final String PROPERTY_VALUE_ICON_SHOW = "show";
	public static final String PROPERTY_SECRET_KEY = "secret_key";
	public static final String PSGN_SHOW_ICON = "show_icon";
}
