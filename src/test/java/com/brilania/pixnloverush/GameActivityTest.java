/*
 * Exercises GameActivity, which hosts a GLSurfaceView and turns life-cycle, surface, touch and key
 * events into native engine calls. Those calls are observed as Log lines under the "Engine" tag.
 * Tests read them with shown and drain them with engine between phases, so each assertion sees
 * only one phase's calls. Surface and frame callbacks are called directly on the test thread with
 * a proxy GL10. Touches go through the view and reach the engine on the GL thread, so their
 * results are polled with engineAfter.
 */
package com.brilania.pixnloverush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Fields are initialised for each test instance, so every test starts with a fresh activity
	 * already set up through create, start, resume and visible.
	 */
	final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
	final GameActivity game = controller.get();
	final List<Object[]> viewports = new ArrayList<Object[]>();
	/** The GL host's part: a GL10 that keeps the viewports it is given. */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glViewport"))
					viewports.add(args);
				return null;
			});

	static List<String> shown(String tag) {
		final List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** What the engine stand-in has shown since the last call. */
	static List<String> engine() {
		final List<String> calls = shown("Engine");
		// This clears every tag, not only "Engine", so lines under other tags logged before this
		// call are gone afterwards.
		ShadowLog.clear();
		return calls;
	}

	GLSurfaceView glView() {
		return (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Fingers 0, 1, ... on the GL view, at (10, 20), (20, 40), ... moved by (shift, shift). As the
	 * framework does, the event is recycled once it is dispatched, for the next one to reuse.
	 */
	boolean touch(int action, int fingers, int shift) {
		final int[] ids = new int[fingers];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		// Finger i sits at (10(i+1)+shift, 20(i+1)+shift); with shift 5, finger 0 is at (15, 25)
		// and finger 1 at (25, 45).
		for (int i = 0; i < fingers; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1) + shift;
			coords[i].y = 20 * (i + 1) + shift;
		}
		final long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; meta state, device, edge flags, source
		// and flags are all zero.
		final MotionEvent event = MotionEvent.obtain(now, now, action, fingers, ids, coords, 0, 1, 1, 0, 0, 0, 0);
		final boolean consumed = glView().dispatchTouchEvent(event);
		event.recycle();
		return consumed;
	}

	/** Waits for the GL thread to show the given engine call, and hands on all that it showed. */
	static List<String> engineAfter(String last) throws InterruptedException {
		// Polls every 10 ms for up to 500 rounds, about five seconds, then returns whatever was
		// logged even if the call never came, so a timeout fails on the list assertion.
		for (int i = 0; i < 500 && !shown("Engine").contains(last); i++)
			Thread.sleep(10);
		return engine();
	}

	void press(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void release(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void engineFollowsTheLifeCycle() {
		// Setup alone has already started the session and the audio device and given the engine
		// its language, its folder under external storage and the mode flag.
		assertEquals(List.of("session started"), shown("FlurryAgent"));
		assertEquals(List.of("audio device started"), shown("FMOD"));
		assertEquals(List.of("nativeSetLanguage en",
				"nativeSetRootDirectory " + Environment.getExternalStorageDirectory() + "/PixNLoveRush",
				"nativeSetKindleFireMode false"), engine());
		// Resume reaches the engine only when the window gains focus; setup alone did not report
		// it.
		controller.windowFocusChanged(true);
		assertEquals(List.of("nativeResume"), engine());

		// The longer side becomes the width: 480 by 800 reaches the engine as width 800 and height
		// 480, and glViewport gets (0, 0, 800, 480), while 1024 by 600 below passes unchanged.
		game.onSurfaceChanged(gl, 480, 800);
		assertEquals(List.of("nativeSetWidth 800", "nativeSetHeight 480"), engine());
		assertArrayEquals(new Object[] { 0, 0, 800, 480 }, viewports.get(0));
		game.onDrawFrame(gl);
		game.onDrawFrame(gl);
		// The engine is created and started on the first frame, and every frame then runs it once.
		assertEquals(List.of("nativeCreate", "nativeStart", "nativeRun", "nativeRun"), engine());
		game.onSurfaceChanged(gl, 1024, 600);
		// A size change after the engine exists also asks it to update its size.
		assertEquals(List.of("nativeSetWidth 1024", "nativeSetHeight 600", "nativeUpdateSize"), engine());

		controller.pause().windowFocusChanged(true);
		assertEquals(List.of("nativePause"), engine());
		controller.resume().windowFocusChanged(true);
		assertEquals(List.of("nativeResume"), engine());
		// With finish called before teardown, the engine gets pause, stop and destroy, and the
		// audio device and session both end.
		game.finish();
		controller.pause().stop().destroy();
		assertEquals(List.of("audio device stopped"), shown("FMOD"));
		assertEquals(List.of("session ended"), shown("FlurryAgent"));
		assertEquals(List.of("nativePause", "nativeStop", "nativeDestroy"), engine());
	}

	@Test
	public void touchesReachTheEngineOnceItExists() throws InterruptedException {
		// Before the first frame no engine exists, so the view does not consume the touch.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 1, 0));
		game.onSurfaceChanged(gl, 480, 800);
		game.onDrawFrame(gl);
		// Drains the create, start and run lines so the touch checks count from nothing.
		engine();
		// The GL thread gets to the touches only after their events have been reused.
		final CountDownLatch busy = new CountDownLatch(1);
		// Blocking the GL thread until all three events have been dispatched and recycled means
		// the engine only gets the right points if each touch's coordinates are copied when it is
		// dispatched.
		glView().queueEvent(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		assertTrue(touch(MotionEvent.ACTION_DOWN, 1, 0));
		assertTrue(touch(MotionEvent.ACTION_MOVE, 1, 5));
		assertTrue(touch(MotionEvent.ACTION_UP, 1, 5));
		busy.countDown();
		final List<String> moved = engineAfter("nativeTouchScrEnd 15 25");
		// Down at (10, 20), a move reported as old point then new (15, 25) after shift 5, and an
		// end at the last point. Lines in between are not fixed, so only the first, second and
		// last are checked.
		assertEquals("nativeTouchScrStart 10 20", moved.get(0));
		assertEquals("nativeTouchScrMove 10 20 15 25", moved.get(1));
		assertEquals("nativeTouchScrEnd 15 25", moved.get(moved.size() - 1));

		// Four fingers are tracked; the fifth finds no free slot. Those that lift end where last seen.
		touch(MotionEvent.ACTION_DOWN, 5, 0);
		// An UP carrying only finger 0 first ends every other tracked finger at its last point,
		// (20, 40), (30, 60) and (40, 80), and then ends finger 0 at (10, 20).
		touch(MotionEvent.ACTION_UP, 1, 0);
		final List<String> lifted = engineAfter("nativeTouchScrEnd 10 20");
		// The number of move calls is not fixed, so they are dropped before the order is compared.
		lifted.removeIf(call -> call.startsWith("nativeTouchScrMove"));
		assertEquals(List.of("nativeTouchScrStart 10 20", "nativeTouchScrStart 20 40", "nativeTouchScrStart 30 60",
				"nativeTouchScrStart 40 80", "nativeTouchScrEnd 20 40", "nativeTouchScrEnd 30 60",
				"nativeTouchScrEnd 40 80", "nativeTouchScrEnd 10 20"), lifted);
	}

	@Test
	public void keysReachTheEngine() {
		engine();
		// Left maps to 0 and right to 1, center and R1 both to 2, and X and L1 both to 3; Search
		// is consumed without any engine call.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		release(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		release(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_BUTTON_R1);
		press(KeyEvent.KEYCODE_BUTTON_X);
		press(KeyEvent.KEYCODE_BUTTON_L1);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(List.of("nativePressKey 0", "nativeReleaseKey 0", "nativePressKey 1", "nativeReleaseKey 1",
				"nativePressKey 2", "nativePressKey 2", "nativePressKey 3", "nativePressKey 3"), engine());

		press(KeyEvent.KEYCODE_MENU);
		assertEquals(List.of("nativePressMenu"), engine());
		// The options panel opens in a window of its own.
		shadowOf(Looper.getMainLooper()).idle();
		final ArrayList<View> about = new ArrayList<View>();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
			window.findViewsWithText(about, "About", View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view across all windows shows "About".
		assertEquals(1, about.size());

		// With quitting off, Back goes to the engine and the activity stays open; with it on, Back
		// finishes the activity.
		game.setCanQuit(false);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(List.of("nativePressBack"), engine());
		assertFalse(game.isFinishing());
		game.setCanQuit(true);
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() {
		shadowOf(game).clickMenuItem(R.id.menuAbout);
		final ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("About", about.getTitle());
		// The message has to begin with the publisher line, a blank line, then the version line.
		assertTrue(about.getMessage().toString().startsWith("Publisher: Sample Publisher\n\nVersion: 1.0.1\n"));
	}

	@Test
	public void playerNameReachesTheEngineOnce() {
		game.showTextFieldAndKeyboard();
		// The name screen is its own activity, started by the game and built here from the intent
		// it recorded.
		final PlayerNameActivity screen = Robolectric
				.buildActivity(PlayerNameActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		((EditText) screen.findViewById(R.id.txtInputData)).setText("PlayerWithALongName");
		screen.findViewById(R.id.btnTextOk).performClick();
		assertTrue(screen.isFinishing());

		engine();
		controller.pause().resume();
		controller.pause().resume();
		// "PlayerWithALongName" is cut to its first 11 characters, "PlayerWithA", and sent on the
		// first resume only. The second cycle reports just the pause, and no resume is logged
		// because the window never gains focus.
		assertEquals(List.of("nativePause", "nativeSetPlayerName PlayerWithA", "nativePause"), engine());
		game.hideTextFieldAndKeyboard();
	}

	@Test
	public void linkOpensInTheBrowser() {
		game.openURLinBrowser("http://localhost:8080/news");
		final Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost:8080/news"), view.getData());
	}
}
