package com.brilania.pixnloverush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * On first run this screen unpacks R.raw.data through ZipInstaller, then starts the game. The
 * static block loads fmodex when the class initializes.
 */
public class LaunchActivity extends Activity implements View.OnClickListener {

	static {
	    System.loadLibrary("fmodex");
	}

	/**
	 * Set in onResume. The static update methods dereference it, so they work only after some
	 * onResume.
	 */
	static private LaunchActivity singleton = null;
	/**
	 * Static, so an install in progress is still seen when this activity is recreated.
	 */
	static private ZipInstaller zipInstaller = null;

	private Button btnPlay = null;
	private TextView txtTitle = null;
	private TextView txtInfo = null;
	private ProgressBar progressBar = null;

	/** CONSTRUCTOR **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
		windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(windowLayoutParams);

		setContentView(R.layout.launch);
		
		txtTitle = (TextView)findViewById(R.id.textView1);
		txtInfo = (TextView)findViewById(R.id.textView2);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);

		btnPlay = (Button)findViewById(R.id.button_play);
		btnPlay.setEnabled(false);
		btnPlay.setClickable(false);
		btnPlay.setFocusable(false);
		btnPlay.setOnClickListener(this);
	}

	/**
	 * Checks there is enough free space left on the storage to install the ZIP.
	 * @return True if we can go, False if space is lower than 20Mb
	 */
	private boolean checkSpaceOkay(){
		final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		final long nBlocks = statFs.getFreeBlocks();
		final int iBlockSize = statFs.getBlockSize();

		// The product is computed in long. For example, 5000 free blocks of 4096 bytes is
		// 20,480,000 bytes, just under 20,971,520, so this returns false.
		return (nBlocks * iBlockSize) >= 20 * 1024 * 1024; // 20 Mb
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		singleton = this; // for static context

		Log.i("DOWNLOAD", "onResume");
		// Order matters: an existing marker starts the game at once. Otherwise space is checked
		// before any install starts.
		if (checkFilesOkay()) { // start game
			startGmg();
		} else if (!checkSpaceOkay()) {
			final Toast t = Toast.makeText(this, "Cannot install the game, it requires 20 Mb on your phone storage !", Toast.LENGTH_LONG);
			t.show();
		} else if (zipInstaller == null || !zipInstaller.isAlreadyLoading()) { // loading not started yet
			if (zipInstaller != null && zipInstaller.isAlreadyLoading()) {
				zipInstaller.stop();
			}
			btnPlay.setEnabled(false);

			txtTitle.setText("Installing...");
			updateProgressBar(0);
			updateInfo("");

			zipInstaller = new ZipInstaller(this);
			zipInstaller.install(R.raw.data);
		}
	}

	/**
	 * Checks if files already unzipped
	 * @return TRUE if done
	 */
	private final boolean checkFilesOkay(){
		final File fTest = new File(Environment.getExternalStorageDirectory()+"/PixNLoveRush/done2");
		// The files count as installed only when the marker exists as a regular file.
		return fTest.isFile() && fTest.exists();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (zipInstaller != null)
			zipInstaller.isAlreadyLoading();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		if (zipInstaller != null)
			zipInstaller.isAlreadyLoading();
		super.onStop();

		System.gc();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		if (v == btnPlay)
			startGmg();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes this screen. Every key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent motionEvent) {
		return true;
	}

	/**
	 * Update the progress bar while installing
	 * @param percent : progress value as an integer percentage
	 */
	public static void updateProgressBar(final int percent) {
		// Posted to the UI thread so the installer can call it from elsewhere. For example, 130
		// shows 100 and -5 shows 0.
		singleton.runOnUiThread(new Runnable() {
			public final void run() { // ui thread
				int p = percent;
				if (p > 100)
					p = 100;
				else if (p < 0)
					p = 0;
				if (p != singleton.progressBar.getProgress())
					singleton.progressBar.setProgress(p);
			}
		});
	}

	/**
	 * Update the big label indicating what's going on
	 * @param text : name of the current state of the install process
	 */
	public static void updateLabel(final String text) {
		singleton.runOnUiThread(new Runnable() {
			public final void run() { // ui thread
				singleton.txtTitle.setText(text);
			}
		});
	}

	/**
	 * Update the info label
	 * @param text : extra text information
	 */
	public static void updateInfo(final String text) {
		singleton.runOnUiThread(new Runnable() {
			public final void run() { // ui thread
				singleton.txtInfo.setText(text);
			}
		});
	}

	/**
	 * Re-enable the Play button
	 */
	public static void enablePlay() {
		// The button starts disabled in onCreate and becomes usable only through this call.
		singleton.runOnUiThread(new Runnable() {
			public final void run() { // ui thread
				singleton.btnPlay.setEnabled(true);
				singleton.btnPlay.setClickable(true);
			}
		});
	}

	/**
	 * Launch the game and the GMG
	 */
	public void startGmg() {
		// GMGActivity is started second, so it lands above the game. Finishing keeps Back from
		// returning here.
		final Intent intent = new Intent(this, GameActivity.class);
		startActivity(intent);

		final Intent myIntent2 = new Intent(this, GMGActivity.class);
		startActivity(myIntent2);

		finish();
	}

	// SDK
	public static boolean SDK_GmgActive()
									{ return Globals.bIsGmgActive; }
}
