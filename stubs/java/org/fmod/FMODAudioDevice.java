/*
 * Stand-in for the FMOD audio device: it plays nothing and logs, under the tag "FMOD", when it
 * starts and stops.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {

	public void start() {
		Log.i("FMOD", "audio device started");
	}

	public void stop() {
		Log.i("FMOD", "audio device stopped");
	}
}
