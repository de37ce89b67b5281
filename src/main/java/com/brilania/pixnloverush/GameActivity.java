package com.brilania.pixnloverush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMODAudioDevice;

/**
 * Renders through the GLSurfaceView and drives the native game library. The static block loads
 * that library when the class initializes, before any native method can be called.
 */
public class GameActivity extends Activity implements GLSurfaceView.Renderer, View.OnTouchListener {

	static {
		System.loadLibrary("pixnloverush");
	}

	/**
	 * Set in onCreate and read by the static SDK_GmgOpen, which dereferences it without a check.
	 */
	private static GameActivity oThis = null;
	private static String playerName;
	/**
	 * Set by setPlayerName and consumed once in onResume, where the name goes to native code and
	 * the flag is cleared.
	 */
	private static boolean bUpdatePlayerName = false;

	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
	private GLSurfaceView glView = null;
	public boolean canQuit = true;
	private int android_internal_screen_width;
	private int android_internal_screen_height;
	private int android_internal_screen_deltaX;
	private int android_internal_screen_deltaY;
	private boolean bFocus = false;
	private boolean bInited;
	private boolean bSurfaceOkay;
	private boolean bPaused = false;

	/** CONSTRUCTOR **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); // send flurry stats

		oThis = this;

		final WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
		windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(windowLayoutParams);

		// These two gate all native work. Nothing runs until onSurfaceChanged has reported a size,
		// and the native side is created exactly once.
		bSurfaceOkay = false;
		bInited = false;

		glView = new GLSurfaceView(this);
		glView.setEGLConfigChooser(false);
		glView.setRenderer(this);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		glView.setOnTouchListener(this);
		setContentView(glView);

		Log.e("BiA", Locale.getDefault().getLanguage());
		nativeSetLanguage(Locale.getDefault().getLanguage());
		nativeSetRootDirectory(Environment.getExternalStorageDirectory()+"/PixNLoveRush");

		// Dummy value until the surface size is known
		android_internal_screen_width = 1;
		android_internal_screen_height = 1;

		// The finger table must exist before any touch arrives, because notifyTouch indexes it
		// without a null check.
		initFingers();

		final String deviceModel = Build.MODEL;
		// The model match ignores case. When MODEL is null, the native mode flag is never set.
		if (deviceModel != null) {
			nativeSetKindleFireMode(deviceModel.equalsIgnoreCase("Kindle Fire"));
		}
	}

	/**
	 * Static, so the name screen can hand the name over without a reference to this activity. It
	 * reaches native code on the next onResume, not now.
	 */
	public static final void setPlayerName(final String s) {
		playerName = s;
		bUpdatePlayerName = true;
	}

	public void setCanQuit(final boolean can) {
		canQuit = can;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		mFMODAudioDevice.start();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		bPaused = false;

		// PlayerNameActivity finishes back into this activity, so onResume is where its result
		// arrives. The flag makes the transfer one-shot.
		if (bUpdatePlayerName) {
			nativeSetPlayerName(playerName);
			bUpdatePlayerName = false;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can come back while the activity is still paused. The view and native side resume
		// only when focus is held and onResume has cleared bPaused.
		if (hasFocus) {
			// Physically enable GLSurfaceView awakening
			// (should only happen here)
			if (!bPaused){
				glView.onResume();

				// Only now awake the world
				nativeResume();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Cleared first so onDrawFrame stops calling nativeRun until a new onSurfaceChanged marks
		// the surface valid again.
		bSurfaceOkay = false;

		/* Sends pause to GLSurfaceView */
		glView.onPause();

		/* Sends the pause event to the native code */
		nativePause();

		/* Sends the pause event to the Java code */
		super.onPause();

		// Cleared again in onResume and read by onWindowFocusChanged.
		bPaused = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		/* Sends the stop event to the native code */
		nativeStop();

		/* Sends the stop event to fmod AudioDevice */
		mFMODAudioDevice.stop();

		/* Sends the stop event to java code */
		super.onStop();

		FlurryAgent.onEndSession(this); // send flurry stats
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Native teardown happens only when the activity is really finishing, not when the system
		// destroys it for other reasons.
		if (isFinishing()) { // close activity
			nativeDestroy();
			System.gc();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;

			event.getUnicodeChar();

			// Unless if alt was also pressed
			if (!event.isAltPressed()) {

				// True means native code consumed the press. Only otherwise, and while canQuit
				// holds, does Back close the activity. Alt+Back is consumed and does nothing.
				final boolean pressedBackToCloseKeyb = nativePressBack();

				if (!pressedBackToCloseKeyb && canQuit) {
					this.finish();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			processed = true;

			nativePressMenu();

			// Menu is forwarded to native code first, then opens the Android options menu holding
			// About.
			openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search is consumed so the system does not act on it.
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			processed = true;
			// Key ids sent to native code are 0 left, 1 right, 2 center/R1 and 3 X/L1. Only 0 and
			// 1 get a matching release in onKeyUp.
			nativePressKey(0);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			processed = true;
			nativePressKey(1);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
				keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
			processed = true;
			nativePressKey(2);
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_X ||
				keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
			processed = true;
			nativePressKey(3);
		}

		return processed;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean processed = false;

		// The Back, Menu and Search releases are consumed so default handling does not act on
		// them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			processed = true;
			nativeReleaseKey(0);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			processed = true;
			nativeReleaseKey(1);
		}

		return processed;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent motionEvent) {
		// Trackball events are consumed and ignored.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// Runs on the GL thread, so nativeCreate, nativeStart and nativeRun all execute with the
		// GL context current.
		if (bSurfaceOkay) {
			// Create and start the native side on the first frame with a valid surface
			if (!bInited) {
				nativeCreate();
				nativeStart();
				bInited = true;
			}

			nativeRun();
		}
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Log.i("PixNLoveRush-Java", "onSurfaceChanged" +
				gl.toString() + "," + width + "," + height);

		/*
		 * Always provide the deeper code with landscape dimensions
		 */
		if (width > height) {
			nativeSetWidth(width);
			nativeSetHeight(height);
			android_internal_screen_width = width;
			android_internal_screen_height = height;
		} else {
			// Swap width<->height to get landscape dimensions
			nativeSetWidth(height);
			nativeSetHeight(width);
			// For example, a 480x800 portrait surface is reported as width 800 and height 480.
			// Equal sides take this branch unchanged.
			android_internal_screen_width = height;
			android_internal_screen_height = width;
		}

		// The viewport uses the same landscape-ordered size that was sent to native code.
		gl.glViewport(
				0, 0,
				android_internal_screen_width, android_internal_screen_height);

		// Before init, only width and height are stored. nativeUpdateSize is sent only to a native
		// side that already exists.
		bSurfaceOkay = true;
		if (bInited)
			nativeUpdateSize();
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("PixNLoveRush-Java", "onSurfaceCreated" +
				gl.toString() + "," + config.toString());
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent m) {
		// Touches before native creation return false, leaving them to default handling.
		if (!bInited)
			return false;

		// Touch events of the GL view are processed on the GL thread
		if (v == glView) {
			// This keeps touch handling serialized with nativeRun on the renderer thread.
			// The framework recycles m once this returns, so the GL thread gets a copy.
			glView.queueEvent(new QueuedEvent(MotionEvent.obtain(m)));
		}
		// Once inited, the touch is consumed whichever view it came from.
		return true;
	}
	
	public native void nativeSetLanguage(String languageId);
	public native void nativeSetRootDirectory(String rootDirectory);
	public native void nativeCreate();
	public native void nativeUpdateSize();
	public native void nativeStart();
	public native void nativeRun();
	public native void nativePause();
	public native void nativeResume();
	public native void nativeStop();
	public native void nativeDestroy();
	public native void nativePressKey(int key);
	public native void nativeReleaseKey(int key);
	public native void nativePressMenu();
	public native boolean nativePressBack();
	public native void nativeKeyDown(int keyCode);
	public native void nativeKeyUp(int keyCode);
	public native void nativeSetWidth(int width);
	public native void nativeSetHeight(int height);	
	public native void nativeSetKindleFireMode(boolean on);
	public native void nativeSetPlayerName(String playerName);

	public native void nativeTouchScrStart(int x, int y);
	public native void nativeTouchScrMove(int previousX, int previousY, int x, int y);
	public native void nativeTouchScrEnd(int x, int y);
	public native void nativeSetMousePressed(boolean pressed);
	public native void nativeSetMouseXY(int x, int y);
	
	private final boolean isAlphaNumericKeyCode(int keyCode){
		// Inclusive ranges, relying on KEYCODE_0..9 and KEYCODE_A..Z being contiguous.
		return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ||
			   (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z);
	}

	/**
	 * Runnable that forwards a touch event to notifyTouch() on the GL thread.
	 */
	class QueuedEvent implements Runnable {
		final MotionEvent m;

		QueuedEvent(final MotionEvent m) {
			this.m = m;
		}

		@Override
		public final void run() {
			try {
				// Any exception from touch tracking or the native calls is discarded here, so it
				// does not leave the GL thread's run loop.
				notifyTouch(m);
			} catch (Exception e) {
			}
		}
	}


	public void openURLinBrowser(final String url) {
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// With no app able to view the URI, startActivity throws ActivityNotFoundException.
		startActivity(i);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// "1.0" is what the About text shows if the package lookup fails.
		String str = "1.0";
		try {
			str = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (item.getItemId() == R.id.menuAbout)	{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("About")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface dialog, int id)	{
				}
			})
			.setMessage("Publisher: Sample Publisher\n\nVersion: "+str+"\n\nsupport@publisher.example");
			final AlertDialog alert = builder.create();
			alert.show();
		}
		// After showing About, the item still passes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	// SDK
	public static void SDK_GmgOpen() {
		final Intent getMoreGamesIntent = new Intent(oThis, GMGActivity.class);
		// CLEAR_TOP: if a GMGActivity is already in the task, the activities above it are closed
		// instead of a new copy being stacked.
		getMoreGamesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		oThis.startActivity(getMoreGamesIntent);
	}	
	
	// M A X     F I N G E R S
	private int MAX_FINGERS = 4;
	
	/**
	 * At most MAX_FINGERS (4) pointers are tracked. Further pointers get no slot and produce no
	 * native events.
	 */
	private TrackFinger[] finger = null;
	class TrackFinger{
		int PID;
		int currentX;
		int currentY;
		int previousX;
		int previousY;
		
		/**
		 * PID -1 marks a free slot. MotionEvent pointer ids are never negative.
		 */
		public void reset() { PID=-1; currentX=currentY=previousX=previousY=0; }
	}
	public void initFingers() {
		finger = new TrackFinger[ MAX_FINGERS ];
		for (int i=0; i<MAX_FINGERS; ++i) {
			finger[ i ] = new TrackFinger();
			finger[ i ].reset();
		}
	}	
	

	/**
	 * Sends end events for tracked fingers missing from the event, then moves, then starts for new
	 * pointers, then the end for the pointer the action names. Coordinates are truncated to int.
	 */
	public void notifyTouch(final MotionEvent m) {
		if (!bInited)
			return;

		final int action = m.getAction();
		final int actionType = action & MotionEvent.ACTION_MASK;
		final int nPointers = m.getPointerCount();

		// Iterate through all LIVING tracked fingers, check if its PID is still in the current list
		// If not in the current list, it is truly dead
		for (int l=0; l<MAX_FINGERS; ++l) {
			if (finger[l].PID != -1) {
				final int PID = finger[l].PID;
				boolean alive = false;
				for (int i=0; i<nPointers; ++i) {
					final int currentPID = m.getPointerId(i);
					if (currentPID == PID) {
						// PID is still in action
						alive = true;
						break;
					}
				}
				if (!alive) {
					// The end position reported is the last one tracked, not where the pointer
					// lifted.
					final int realX = finger[l].currentX;
					final int realY = finger[l].currentY;

					this.nativeTouchScrEnd( realX, realY );
					finger[l].reset();					
				}
			}
		}
		
		
		// For any living PID, refresh its last (X,Y) known
		for (int i=0; i<nPointers; ++i) {
			final int currentPID = m.getPointerId(i);
			for (int l=0; l<MAX_FINGERS; ++l) {
				if (finger[l].PID != -1 && currentPID == finger[l].PID) {
					// i m already registered
					final int x = (int) m.getX(i);
					final int y = (int) m.getY(i);
					
					// Check if finger moved, if change and raise android moved event
					if (x != finger[l].currentX || y != finger[l].currentY) {
						finger[l].previousX = finger[l].currentX;
						finger[l].previousY = finger[l].currentY;
						finger[l].currentX = x;
						finger[l].currentY = y;
						
						this.nativeTouchScrMove( finger[l].previousX, finger[l].previousY, finger[l].currentX, finger[l].currentY );
					}
					break;
				}
			}
		}

		// For any living PID, refresh its last (X,Y) known
		for (int i=0; i<nPointers; ++i) {
			final int currentPID = m.getPointerId(i);
			for (int l=0; l<MAX_FINGERS; ++l) {
				if (finger[l].PID != -1 && currentPID == finger[l].PID) {
					// i m already registered
					final int x = (int) m.getX(i);
					final int y = (int) m.getY(i);
					
					// Check if finger moved, if change and raise android moved event
					if (x != finger[l].currentX || y != finger[l].currentY) {
						finger[l].previousX = finger[l].currentX;
						finger[l].previousY = finger[l].currentY;
						finger[l].currentX = x;
						finger[l].currentY = y;
						
						this.nativeTouchScrMove( finger[l].previousX, finger[l].previousY, finger[l].currentX, finger[l].currentY );
					}
					break;
				}
			}
		}		
		
		// For any not-yet-being-tracked PID, start tracking it
		for (int i=0; i<nPointers; ++i) {
			final int currentPID = m.getPointerId(i);
			boolean notFound = true;
			for (int l=0; l<MAX_FINGERS; ++l) {
				if ( finger[l].PID == currentPID ) {
					notFound = false;
					break;
				}
			}
			
			if (notFound) {
				// Slots fill lowest index first. If all are taken, the pointer is skipped now and
				// tried again on each later event.
				for (int l=0; l<MAX_FINGERS; ++l) {
					if ( finger[l].PID != -1 ) {
						continue; // already registered
					}
					else {
						finger[l].currentX = (int)(m.getX(i));
						finger[l].currentY = (int)(m.getY(i));
						finger[l].PID = currentPID;
						this.nativeTouchScrStart( finger[l].currentX, finger[l].currentY );
						break;
					}
				}
			}
		}
		
		// Index of the pointer concerned by the action
		final int currentlyEnded = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		// For example, action 0x0106 is ACTION_POINTER_UP for index 1. getPointerId maps that
		// index to the stable id stored in PID. For ACTION_UP and ACTION_CANCEL the index bits are
		// 0.
		final int pid = m.getPointerId(currentlyEnded);

		switch (actionType) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
			for (int l=0; l<MAX_FINGERS; ++l) {
				if (finger[l].PID != -1) {
					if (pid == finger[l].PID) {						
						int realX = (int) m.getX(currentlyEnded);
						int realY = (int) m.getY(currentlyEnded);
						
						this.nativeTouchScrEnd( realX, realY );
						// Freeing the slot lets a later pointer reuse it.
						finger[l].reset();
					}
				}
			}			
			break;
		}		
	}

	public final void showTextFieldAndKeyboard() {
		final Activity activity = this;
		// runOnUiThread lets this be called from any thread, such as the GL thread. The entered
		// name returns through setPlayerName and onResume.
		runOnUiThread(new Runnable() {
			public final void run() {
				final Intent myIntent = new Intent(activity, PlayerNameActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});
	}

	public final void hideTextFieldAndKeyboard() {
		// runOnUiThread lets this be called from any thread, such as the GL thread.
		runOnUiThread(new Runnable() {
			public final void run() {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
			}
		});
	}



}
