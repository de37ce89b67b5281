/*
 * Unpacks a zip stored as a raw Android resource into a game folder on external storage, running
 * on a background AsyncTask and reporting progress through LaunchActivity's static UI methods.
 * install starts the task, whose doInBackground calls installZip, which opens the resource and
 * hands it to unpackZip; on success the label is set to ready and play is enabled. The context and
 * the running task are static fields shared by every instance, and unpackZip polls that task's
 * cancel flag between files, so stop cancels the extraction at the next check. A done2 marker file
 * is written only after a full, uncancelled unpack.
 */
package com.brilania.pixnloverush;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInstaller {
	
    /**
     * Static so that the task and unpackZip can reach resources; each new ZipInstaller overwrites
     * it and clears task.
     */
    private static Context ctx = null;    
    /**
     * Holds the task started by install; nothing in this class sets it back to null when the task
     * ends, so isAlreadyLoading stays true and install refuses to start again until a new
     * ZipInstaller is built.
     */
    private static ZipInstallerTask task = null;


    private File file = null;
    
    public ZipInstaller(Context ctx)
    {
    	task = null;
    	ZipInstaller.ctx = ctx;
    }
    
    public void install(int resId)
    {
        if (resId != 0) // A resource to extract was given
        {
            if (cancelPotentialInstall(resId)) // Only start when no install task is already running
            {
        		ZipInstaller.task = new ZipInstallerTask(resId);
        		ZipInstaller.task.execute("");
            }
        }
    }
    
    /**
     * Only requests cancellation; unpackZip notices it at its next isCancelled check and deletes
     * the file it is working on.
     */
    public void stop(){
    	if (task != null)
    		task.cancel(true);
    }
    
    public boolean isAlreadyLoading(){
    	return (task != null);
    }
    
    /**
     * Returns true when no task is stored, meaning a new install may start; it cancels nothing
     * itself.
     */
    private static boolean cancelPotentialInstall(int resId)
    {
        ZipInstallerTask zipInstallerTask = getZipInstallerTask(resId);

        if (zipInstallerTask == null) return true;

        return false;
    }

    private static ZipInstallerTask getZipInstallerTask(int resId)
    {
        if (resId != 0)
        {
        	if (task != null)
        		return task;
        }

        return null;
    }
    
    class ZipInstallerTask extends AsyncTask<String, Void, File> 
    {
        private int resId;
        
        public ZipInstallerTask(int resId)
        {
            this.resId = resId;
        }
        
        @Override
        protected File doInBackground(String... params) {
            return installZip(resId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LaunchActivity.updateProgressBar(0);
            LaunchActivity.updateInfo("");
        }

        @Override
        protected void onPostExecute(File file) {
            if (isCancelled())
            {

            }

        }
    }
    
	
	
	/**
	 * Returns true only when the task is still live and not cancelled after the last entry. The
	 * stream is read twice, once to count entries and once to extract them, so it must support
	 * reset.
	 */
	private boolean unpackZip(File dir, InputStream is)
	{
		Log.e("ZipInstaller", "Unpacking data in directory "+dir.getAbsolutePath()+".");
		int nEntries = 0;
		File saveDir = new File(dir+"/saves");
		saveDir.mkdirs();
		File resDir = new File(dir+"/resources");
		resDir.mkdirs();
		File nomedia = new File(resDir, ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			// Nothing to do here.
		}
	    ZipInputStream      zipInputStream = null;
	    ZipEntry            zipEntry = null;
	    try
	    {
		    // First pass counts the entries for the progress bar
		    zipInputStream = new ZipInputStream(new BufferedInputStream(is));
		    while((zipEntry = zipInputStream.getNextEntry()) != null)
		    {
		    	nEntries++;
		    }
		    int nProcessedEntries = 0;
		    // Rewinds to the start of the resource for the extracting pass; without it, the second
		    // zip reader would begin where counting stopped.
		    is.reset();
		    zipInputStream = new ZipInputStream(new BufferedInputStream(is));
		    byte[] buffer = new byte[1024 * 128];
		    while( (zipEntry = zipInputStream.getNextEntry()) != null )
		    {
		    	nProcessedEntries++;
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        String strEntry = zipEntry.getName();
		        int count;
		        if (zipEntry.isDirectory())
		        {
		        	File fDir = new File(dir+"/"+strEntry);
		        	fDir.mkdirs();
		        	File file = new File(fDir, ".nomedia");
		    		try {
		    			file.createNewFile();
		    		} catch (IOException e) {
		    			// Nothing to do here.
		    		}
		    		// Percent done, for example entry 3 of 12 gives 3*100/12 = 25.
		    		LaunchActivity.updateProgressBar(nProcessedEntries*100/nEntries);
		        }
		        else
		        {
		        	Log.e("Unpacking", "Creating file "+ dir + "/" + strEntry);
		        	LaunchActivity.updateProgressBar(nProcessedEntries*100/nEntries);
		        	// A name in a folder keeps its leading '/'.
		        	String fName = strEntry.substring(Math.max(0, strEntry.lastIndexOf('/')));
		        	// For example, a/b.png is shown as /b.png, while a top-level b.png stays
		        	// b.png.
		        	LaunchActivity.updateInfo(ctx.getString(R.string.FILE)+" "+fName);
		        	File fFile = new File(dir+"/"+strEntry);
		        	// Checked before the file is created, so a cancel here leaves no empty file
		        	// behind.
		        	if ((task == null) || (task.isCancelled())){
		        		fFile.delete();
		        		return false;
		        	}
		        	// createNewFile returns false for a file that already exists, so existing
		        	// files are kept and their entry is skipped. Its folder may have no entry of its own.
		        	fFile.getParentFile().mkdirs();
		        	if (fFile.createNewFile())
		        	{
			        	FileOutputStream fout = new FileOutputStream( dir + "/" + strEntry );
			            try
			            {
			                // Copies the entry in chunks of up to 128 KB; read returns -1 at the
			                // end of this entry, not at the end of the archive.
			                while( (count = zipInputStream.read( buffer )) != -1 )
			                {
			                    baos.write( buffer, 0, count );
			                    byte[] bytes = baos.toByteArray();
			                    fout.write( bytes );
			                    baos.reset();
			                }
			            } finally {
			                fout.close();
			            }
			            zipInputStream.closeEntry();
			            // A cancel during the copy removes the file just written, so a partial
			            // file is not kept and then skipped as existing on the next run.
			            if ((task == null) || (task.isCancelled())){
			            	fFile.delete();
			            	return false;
			            }
		        	}
		        }
		    }
		    zipInputStream.close();    
		    is.close();

		} catch( IOException ex )
	    {
	    	LaunchActivity.updateInfo("Error while unpacking data");
			ex.printStackTrace();
			return false;
	    } finally {
	    	// Also reached by a cancel or an error midway; closing the zip stream closes the resource.
	    	if (zipInputStream != null)
	    		try {
	    			zipInputStream.close();
	    		} catch (IOException e) {
	    			// Nothing to do here.
	    		}
	    }
		LaunchActivity.updateLabel("");
		LaunchActivity.updateInfo("");
		if ((task != null) && (!task.isCancelled()))
		{
			// The marker is written only when the task is still live and not cancelled.
			File done = new File(dir+"/done2");
			try {
				done.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null on every path, and the outcome is shown through LaunchActivity instead.
	 * Exceptions other than the IOException handled inside unpackZip are logged here and cancel
	 * the task.
	 */
	File installZip(int resId)
    {
    	InputStream is = ctx.getResources().openRawResource(resId);
    	File rootDirectory = Environment.getExternalStorageDirectory();
    	File gameDirectory = new File(rootDirectory.getAbsolutePath()+"/PixNLoveRush/");
    	gameDirectory.mkdirs();
    	try
    	{
    		LaunchActivity.updateLabel(ctx.getString(R.string.UNPACK));
    		LaunchActivity.updateProgressBar(0);
    		if (unpackZip(gameDirectory,is))
       		{
    		    LaunchActivity.updateLabel(ctx.getString(R.string.READY));
        		LaunchActivity.enablePlay();
       		}
    		else
    		{
    			LaunchActivity.updateProgressBar(0);
    			LaunchActivity.updateInfo("");
    		}
    		System.gc();
	   	} catch (Exception e) {
	   		Log.e("ZipInstaller", "Error while unpacking data : ", e);
	   		stop();
	   	}
    	return null;
    }
}
