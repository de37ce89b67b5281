/*
 * Tests LaunchActivity's first-run install of the raw data.zip resource into the PixNLoveRush
 * folder on external storage. It also covers ZipInstaller on its own, the refusal when storage is
 * short, and the direct start when the install marker already exists. Free space is set through
 * ShadowStatFs. AsyncTask work is either run inline or captured and run on a real thread, and the
 * main looper is drained to see the screen updates. FileDownloaderTest shares the game and
 * looseZip helpers.
 */
package com.brilania.pixnloverush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	static File game() {
		return new File(Environment.getExternalStorageDirectory(), "PixNLoveRush");
	}

	/** The device's part: how much room its external storage has, in blocks of 4096 bytes. */
	static void freeBlocks(int blocks) {
		// Total, free and available counts are set alike; 5120 blocks of 4096 bytes is exactly 20
		// MiB, and 5119 is one block short of that.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Game data as other packers write it: a file at the top, and a folder with no entry of its own. */
	static byte[] looseZip() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : new String[] { "readme.txt", "maps/one.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			// Each entry holds its own name as bytes, so its length is its name's length: 10 for
			// "readme.txt" and 12 for "maps/one.txt".
			zip.write(name.getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Started as Android starts the app, from the manifest's launcher intent; prints its screen. */
	@Test
	public void firstRunInstallsTheGame() throws Exception {
		freeBlocks(5120);
		// Resolving through the package manager checks that the manifest declares a launcher
		// activity for this package.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brilania.pixnloverush");
		// The unpack runs on a thread of its own, as AsyncTask runs it, and its screen updates are
		// then shown one by one.
		final List<Runnable> background = new ArrayList<Runnable>();
		// The background runnable is collected instead of run, so the test chooses the thread that
		// runs it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		final Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The first captured task is the unpack; running it on another thread and joining leaves
		// its progress updates queued on the main looper, not yet shown.
		final Thread unpack = new Thread(background.get(0));
		unpack.start();
		unpack.join();
		final Button play = launcher.findViewById(R.id.button_play);
		final TextView title = launcher.findViewById(R.id.textView1);
		final TextView info = launcher.findViewById(R.id.textView2);
		final ProgressBar progress = launcher.findViewById(R.id.progressBar1);
		String shown = "";
		// Runs one queued task at a time and prints the screen after each. A screen equal to the
		// last printed one is skipped, so the output is the sequence of distinct screens.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			final String screen = "[" + title.getText() + "] " + progress.getProgress() + "% " + info.getText()
					+ (play.isEnabled() ? " [Play]" : "");
			if (!shown.endsWith(screen + "\n")) {
				System.out.println(screen);
				shown += screen + "\n";
			}
		}
		// Passing shown as the message prints the whole screen sequence if this fails.
		assertTrue(shown, shown.contains("[Unpacking data, please wait...] 66% File: /level1.txt"));
		assertEquals("Game ready, press play !", title.getText().toString());
		assertEquals(100, progress.getProgress());
		final File game = game();
		// A finished install is marked by a "done2" file, and empty "saves" and ".nomedia" files
		// are laid out next to the data.
		assertTrue(new File(game, "done2").isFile());
		assertTrue(new File(game, "saves").isDirectory());
		assertTrue(new File(game, "resources/.nomedia").isFile());
		assertTrue(new File(game, "resources/levels/.nomedia").isFile());
		assertEquals(8, new File(game, "resources/levels/level1.txt").length());
		assertTrue(new File(game, "resources/sprites.txt").isFile());
		play.performClick();
		// Play opens GMGActivity.
		assertEquals(GMGActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void looseDataInstalls() throws Exception {
		freeBlocks(5119);
		final LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		final byte[] zip = looseZip();
		final Resources res = launcher.getResources();
		// Every openRawResource call returns the loose zip whatever the id, so the installer reads
		// it in place of data.zip.
		final Context app = new ContextWrapper(launcher) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream(zip);
					}
				};
			}
		};
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The install runs inline through the overridden executor, so its files exist when it
		// returns; it does not require the 5120 free blocks the launcher checks for.
		new ZipInstaller(app).install(R.raw.data);
		assertTrue(new File(game(), "done2").isFile());
		assertEquals(10, new File(game(), "readme.txt").length());
		assertEquals(12, new File(game(), "maps/one.txt").length());
	}

	@Test
	public void tooLittleSpaceInstallsNothing() {
		freeBlocks(5119);
		final LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Below 5120 free blocks the launcher shows this toast and creates no game folder.
		assertEquals("Cannot install the game, it requires 20 Mb on your phone storage !", ShadowToast.getTextOfLatestToast());
		assertFalse(game().exists());
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void installedGameStartsAtOnce() throws Exception {
		// An existing "done2" marker is enough to skip the install.
		game().mkdirs();
		new File(game(), "done2").createNewFile();
		final LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// The newest first: the Get More Games screen lands above the game.
		assertEquals(GMGActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// Having started both screens, the launcher finishes itself.
		assertTrue(launcher.isFinishing());
	}
}
