/*
 * Holds one static flag, false at start, that LaunchActivity.SDK_GmgActive reports.
 */
package com.brilania.pixnloverush;

class Globals {
	public static boolean					bIsGmgActive
									= false;
}
