/*
 * Downloads a ZIP over HTTP into a directory on external storage, unpacks it there and reports
 * progress through static LaunchActivity methods. download starts an AsyncTask whose background
 * thread runs downloadFile, which then calls unpackZip. Both loops poll the static task field for
 * cancellation between chunks and entries. That field is shared by every FileDownloader instance:
 * the constructor clears it, and cancelPotentialDownload cancels a running task for a different
 * URL. A fully unpacked archive leaves a "done" marker file and enables the play button.
 */
package com.brilania.pixnloverush;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// This class manages the file download in a separate thread than the UI
public class FileDownloader {
	// The download task (including UI manipulations)
	private static FileDownloaderTask task = null;

	// The downloaded ZIP file
	private File file = null;

	// The URL from which the file has been loaded
	private String url = null;

	// Default constructor (also resets the shared download task)
	public FileDownloader() {
		// Clearing the static field makes isAlreadyLoading report false, and a task still running
		// sees null at its next check and stops.
		task = null;
	}

	// Download a file
	public void download(String url) {
		if (url != null) {
			// Returns false only when a task already exists for an equal URL, in which case
			// nothing new starts; a task for another URL is cancelled first.
			if (cancelPotentialDownload(url)) {
				this.url = url;
				// The task is stored before execute so that the background loops reading the
				// static field find it non-null.
				task = new FileDownloaderTask(url);
				task.execute(url);
			}
		}
	}

	// Stop the current download
	public void stop() {
		// cancel(true) interrupts the worker; the download and unpack loops also test isCancelled
		// and stop at their next chunk or entry.
		if (task != null)
			task.cancel(true);
	}

	// Checks if a file is already being loaded
	public boolean isAlreadyLoading() {
		// Nothing resets the field when a task finishes, so this stays true afterwards until a new
		// FileDownloader is constructed.
		return task != null;
	}

	// Cancels download if necessary
	private static boolean cancelPotentialDownload(String url) {
		FileDownloaderTask fileDownloaderTask = getFileDownloaderTask(url);

		if (fileDownloaderTask != null) {
			String taskUrl = fileDownloaderTask.url;
			// Example: "a.zip" is running and "b.zip" is requested, so the old task is cancelled
			// and true is returned.
			if ((taskUrl == null) || (!taskUrl.equals(url))) {
				fileDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * The URL is only checked for null; whenever a task exists, the single shared task is
	 * returned.
	 */
	private static FileDownloaderTask getFileDownloaderTask(String url) {
		if (url != null && task != null)
			return task;
		return null;
	}

	// Asynchronous download task
	class FileDownloaderTask extends AsyncTask<String, Void, File> {
		private String url;

		public FileDownloaderTask(String url) {
			this.url = url;
		}

		@Override
		protected File doInBackground(String... params) {
			// The URL given to execute replaces the one from the constructor; download passes the
			// same string to both.
			url = params[0];
			return downloadFile(url);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Runs on the UI thread after a cancel and clears the progress and info shown by
			// LaunchActivity.
			LaunchActivity.updateProgressBar(0);
			LaunchActivity.updateInfo("");
		}

		@Override
		protected void onPostExecute(File file) {
			if (isCancelled())
				file = null;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so an entry such as "../x" that resolves
	 * outside dir fails and is skipped. The separator suffix keeps a sibling like
	 * "/sd/PixNLoveRushX" from matching the base "/sd/PixNLoveRush".
	 */
	private static boolean isInsideDirectory(File dir, File f)
			throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Returns true only when the whole stream was read and the task is still live at the end.
	 * Entries outside dir and files that already exist are skipped without failing.
	 */
	private boolean unpackZip(File dir, File file) {
		Log.e("FileDownloader", "Unpacking " + file.getAbsolutePath()
				+ " in directory " + dir.getAbsolutePath() + ".");

		// Create saves and resources directories
		File saveDir = new File(dir + "/saves");
		saveDir.mkdirs();
		File resDir = new File(dir + "/resources");
		resDir.mkdirs();
		// Make sure this does not show up in the Gallery
		File nomediaFile = new File(resDir, ".nomedia");
		try {
			nomediaFile.createNewFile();
		} catch (IOException e) {
			// Ignore this error
		}

		// Unpack the file
		int nEntries = 0;
		ZipInputStream zis = null;
		try {
			// Count the number of files
			ZipFile zf = new ZipFile(file);
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e
					.hasMoreElements();) {
				e.nextElement();
				nEntries++;
			}
			zf.close();

			int nProcessedEntries = 0;
			// Retrieve the ZIP file
			zis = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(file)));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				nProcessedEntries++;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[131072];
				String filename = ze.getName();

				if (ze.isDirectory()) {
					File fDir = new File(dir + "/" + filename);
					if (!isInsideDirectory(dir, fDir)) {
						continue;
					}
					fDir.mkdirs();
					File nomediaFile2 = new File(fDir, ".nomedia");
					try {
						nomediaFile2.createNewFile();
					} catch (IOException e) {
						// Ignore this error
					}
					// Example: entry 3 of 12 gives 3*100/12 = 25. nEntries is at least 1 whenever
					// an entry is read.
					LaunchActivity.updateProgressBar(nProcessedEntries * 100
							/ nEntries);
					continue;
				}

				Log.e("Unpacking", "Creating file " + dir + "/" + filename);
				LaunchActivity.updateProgressBar(nProcessedEntries * 100
						/ nEntries);
				// With no slash, lastIndexOf gives -1 and the whole name is kept; otherwise the
				// slash stays, so "img/a.png" shows "/a.png".
				String fName = filename.substring(Math.max(0, filename.lastIndexOf('/')));
				LaunchActivity.updateInfo("File: " + fName);
				File fFile = new File(dir + "/" + filename);
				if (!isInsideDirectory(dir, fFile)) {
					continue;
				}

				// Proceed only if the task is not cancelled
				if (task != null && !task.isCancelled()) {
					// The folder may have no entry of its own
					fFile.getParentFile().mkdirs();
					// createNewFile returns false when the file exists, so files from an earlier
					// unpack are kept and not overwritten.
					if (!fFile.createNewFile()) {
						continue;
					}
					FileOutputStream fout = new FileOutputStream(fFile);
					int count;
					try {
						// read returns -1 at the end of the current entry, not at the end of the
						// archive.
						while ((count = zis.read(buffer)) != -1) {
							baos.write(buffer, 0, count);
							byte[] bytes = baos.toByteArray();
							fout.write(bytes);
							baos.reset();
						}
					} finally {
						fout.close();
					}
					zis.closeEntry();
					// A cancel during the write deletes the partly written file and stops the
					// whole unpack.
					if (task == null || task.isCancelled()) {
						fFile.delete();
						return false;
					}
				} else {
					// Task cancelled: remove the file
					fFile.delete();
					return false;
				}
			}

			zis.close();
		} catch (IOException e) {
			LaunchActivity.updateInfo("Error while unpacking data");
			e.printStackTrace();
			return false;
		} finally {
			// Also reached by a cancel or an error midway
			if (zis != null)
				try {
					zis.close();
				} catch (IOException e) {
					// Ignore this error
				}
		}
		LaunchActivity.updateLabel("");
		LaunchActivity.updateInfo("");

		// The marker is written only after an uncancelled full pass, so its presence means the
		// unpack completed.
		if (task != null && !task.isCancelled()) {
			// Create 'ok' file
			File fFile = new File(dir + "/done");
			try {
				fFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * Runs on the worker thread and returns null on every path; results reach the user only
	 * through LaunchActivity. An empty file is created first when none exists.
	 */
	File downloadFile(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		// Create PixNLoveRush game directory on external SDcard
		File externalDir = Environment.getExternalStorageDirectory();
		File rsrDir = new File(externalDir.getAbsolutePath() + "/PixNLoveRush/");
		rsrDir.mkdirs();
		// Check if file already exists
		File f = new File(rsrDir + "/PixNLoveRush_Android.zip");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("FileDownloader",
						"Error cannot while creating ZIP file at "
								+ rsrDir.getAbsolutePath());
				e.printStackTrace();
				return null;
			}
		}

		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				Log.e("FileDownloader", "Error " + statusCode
						+ " while retrieving file from " + url);
				return null;
			}

			final HttpEntity getResponseEntity = getResponse.getEntity();
			if (getResponseEntity != null) {
				InputStream inputStream = null;
				try {
					// Download the file
					long readBytes = 0;
					long totalBytes = getResponseEntity.getContentLength();
					// If an existing file's length equals the reported Content-Length, the
					// download is skipped and that file is unpacked directly. A new empty file has
					// length 0, so it is downloaded.
					if (f.length() != totalBytes) {
						inputStream = getResponseEntity.getContent();
						BufferedInputStream bis = new BufferedInputStream(
								inputStream);
						byte[] buffer = new byte[262144];
						int bytesRead = 0;
						// Without append mode the stream truncates, so a partial earlier file is
						// rewritten from the start.
						FileOutputStream fos = new FileOutputStream(f);
						try {
							do {
								// Stop if the user want to stop
								if (task == null || task.isCancelled()) {
									LaunchActivity.updateProgressBar(0);
									LaunchActivity.updateInfo("");
									return null;
								}
								bytesRead = bis.read(buffer, 0, buffer.length);
								if (bytesRead > 0) {
									readBytes += bytesRead;
									fos.write(buffer, 0, bytesRead);
									LaunchActivity.updateInfo(String
											.valueOf(readBytes)
											+ " / "
											+ totalBytes
											+ " bytes downloaded...");
									// Example: 131072 of 262144 bytes gives (100*131072)/262144 =
									// 50; the product is taken in long before dividing.
									LaunchActivity
											.updateProgressBar((int) ((100 * readBytes) / totalBytes));
								}
							} while (bytesRead != -1);

							bis.close();
							fos.flush();
						} finally {
							fos.close();
						}
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
						// Consuming the entity releases the connection held by the client.
						getResponseEntity.consumeContent();
					}
				}

				// Ask for GC
				System.gc();

				LaunchActivity.updateLabel("Unpacking data, please wait...");
				LaunchActivity.updateProgressBar(0);
				// Unpacks into the same directory that holds the ZIP.
				if (unpackZip(rsrDir, f)) {
					LaunchActivity.updateLabel("Game ready, press play !");
					LaunchActivity.enablePlay();
				} else {
					LaunchActivity.updateProgressBar(0);
					LaunchActivity.updateInfo("");
				}

				// Ask for GC
				System.gc();
			}
		} catch (IOException e) {
			// Each failure aborts the request and calls stop, which cancels the shared task so
			// onCancelled resets the progress display.
			getRequest.abort();
			Log.e("FileDownloader", "I/O error while retrieving file from "
					+ url, e);
			stop();
		} catch (IllegalStateException e) {
			getRequest.abort();
			Log.e("FileDownloader", "Incorrect URL: " + url);
			stop();
		} catch (Exception e) {
			getRequest.abort();
			Log.e("FileDownloader", "Error while retrieving file from " + url,
					e);
			stop();
		}

		return null;
	}
}
