/*
 * Checks the full download path for the game data. A local HTTP server serves real zip bytes,
 * FileDownloader fetches them, and the data is installed into the external-storage game folder.
 * Before each test, setup starts the server on a free port, makes AsyncTask work run at once on
 * the calling thread, and builds a LaunchActivity for the downloader's screen updates. The
 * download helper then drains the main looper so those updates land before the assertions read the
 * folder, the title text and the Play button.
 */
package com.brilania.pixnloverush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	HttpServer server;
	LaunchActivity launcher;

	/** A server on this machine, with the game data as its one file. */
	@Before
	public void serve() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		final byte[] zip = Files.readAllBytes(Paths.get("src/main/res/raw/data.zip"));
		final byte[] loose = LaunchActivityTest.looseZip();
		// Port 0 lets the system pick any free port, and download reads the chosen one back
		// through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Only these two paths have content; any other path gets a 404 with no body.
			final byte[] file = path.equals("/data.zip") ? zip : path.equals("/loose.zip") ? loose : null;
			// A length of -1 tells HttpServer that no body follows, which is the 404 case here.
			exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
			if (file != null)
				exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.start();
		// Any AsyncTask started after this runs its background work right away on the calling
		// thread, not on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Downloads the path from the server and hands on the game folder. */
	File download(String path) {
		new FileDownloader().download("http://127.0.0.1:" + server.getAddress().getPort() + path);
		// Updates posted to the main looper stay queued under Robolectric's paused looper until
		// idle runs them.
		shadowOf(Looper.getMainLooper()).idle();
		return LaunchActivityTest.game();
	}

	@Test
	public void downloadsAndInstallsTheGame() {
		final File game = download("/data.zip");
		assertTrue(new File(game, "done").isFile());
		assertEquals(8, new File(game, "resources/levels/level1.txt").length());
		assertEquals("Game ready, press play !", ((TextView) launcher.findViewById(R.id.textView1)).getText().toString());
		assertTrue(((Button) launcher.findViewById(R.id.button_play)).isEnabled());
	}

	@Test
	public void looseDataInstalls() {
		final File game = download("/loose.zip");
		assertTrue(new File(game, "done").isFile());
		// looseZip writes each entry's own name as its content: "readme.txt" is 10 bytes and
		// "maps/one.txt" is 12. These lengths show that the content was copied and that a folder
		// with no entry of its own was still created.
		assertEquals(10, new File(game, "readme.txt").length());
		assertEquals(12, new File(game, "maps/one.txt").length());
	}

	@Test
	public void missingFileInstallsNothing() {
		final File game = download("/none.zip");
		assertFalse(new File(game, "done").exists());
		assertFalse(new File(game, "resources").exists());
		// The first line logged under the "FileDownloader" tag must report the 404, and the two
		// checks above show that nothing was installed.
		assertTrue(ShadowLog.getLogsForTag("FileDownloader").get(0).msg.startsWith("Error 404 while retrieving file from"));
	}
}
