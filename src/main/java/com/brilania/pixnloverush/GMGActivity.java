/*
 * Shows a full-screen portrait WebView page described by the asset gmg/config.xml, or finishes at
 * once when that config is not marked active. readConfiguration fills a SAX handler with the
 * active flag, build id and endpoint. onCreate then builds a URL from the endpoint, screen size,
 * OS release and device model, and chooses the network, cache-only or a bundled fallback page from
 * connectivity and a marker file. Page scripts may call GMGJsInterface to close the activity,
 * write that marker or delete the cache directory. Clicked links go to other apps through
 * ACTION_VIEW, and load errors switch to the fallback page.
 */
package com.brilania.pixnloverush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GMGActivity extends Activity 
{
	/**
	 * Methods that page JavaScript can call; each acts on the enclosing activity.
	 */
	private class GMGJsInterface
	{
		public GMGJsInterface()
		{
		}
		
		public void goBack()
		{
			finish();
		}
		
		/**
		 * FROYO is API level 8, Android 2.2.
		 */
		public boolean isLowerThan2_2()
		{
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO; 
		}
		
		/**
		 * Writes an empty marker file; onCreate checks only that it exists to allow cache-only
		 * loading when offline.
		 */
		public void cached()
		{
			// The path matches cachePath in onCreate.
			File f = new File("/data/data/" + getPackageName() + "/cache/cachepresent.dummy");
			try 
			{
				FileWriter w = new FileWriter(f);
				w.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Depth-first: children are deleted before their directory, because File.delete does not
		 * remove a non-empty directory.
		 */
		private void DeleteRecursive (File f)
		{
			if(f.isDirectory())
			{
				for(File child : f.listFiles())
				{
					DeleteRecursive(child);
				}
			}
			
			f.delete();
		}
		
		/**
		 * This also deletes the marker file, so later offline launches use the bundled fallback
		 * page.
		 */
		public void clearCache()
		{
			File f = new File("/data/data/" + getPackageName() + "/cache");
			DeleteRecursive(f);
		}
	}
	
	/**
	 * Only the gmg element is read; every other callback does nothing.
	 */
	private class GMGSaxHandler extends DefaultHandler
	{
		public boolean gmgEnabled;
		public String gmgBuildId;
		public String gmgEndpoint;
		
		public GMGSaxHandler()
		{
			this.gmgEnabled = false;
			this.gmgBuildId = null;
			this.gmgEndpoint = null;
		}
		
		@Override
		public void startDocument() throws SAXException
		{}

		
	  	@Override
	  	public void endDocument() throws SAXException
	  	{}

	  	@Override
	  	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	  	{
	  		// localName is filled because the factory is namespace-aware.
	  		if (localName.equals("gmg"))
	  		{
	  			// Only the exact attribute value "1" enables the activity.
	  			this.gmgEnabled = atts.getValue("active").compareTo("1") == 0;
	  			this.gmgBuildId = atts.getValue("build");
	  			this.gmgEndpoint = atts.getValue("endpoint");
	  		}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{}

		@Override
		public void characters(char[] ch, int start, int length)
		{}
	}
	
	// Parse config
	private void readConfiguration()
	{
		
			// Create a new SAX XML parser from the resource file
			try 
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// The handler is assigned before parsing, so on any parse failure it still exists
				// with gmgEnabled false and onCreate finishes.
				saxHandler = new GMGSaxHandler();
				xr.setContentHandler(saxHandler);
				// Parse it
				
				
				InputStream stream = getAssets().open("gmg/config.xml");
				xr.parse(new InputSource(stream));
				stream.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
	}
	
	GMGSaxHandler saxHandler;
	
	GMGJsInterface jsInterface;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	readConfiguration();
    	
    	if (saxHandler.gmgEnabled == false)
    	{
    		// Security switch
    		finish();
    		return;
    	}
    	
    	Globals.bIsGmgActive=true;
    	LinearLayout.LayoutParams lp =
    		    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	WebView v = new WebView(this);
    	v.setLayoutParams(lp);
    	// requestWindowFeature must precede setContentView, which is called last.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	// Get metrics
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Create JS interface
        jsInterface = new GMGJsInterface();
        
        // Older WebViews let a page reach any Java class through the bridge, so they get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	v.addJavascriptInterface(jsInterface, "GmgBridge");
    	v.getSettings().setJavaScriptEnabled(true);  
    	v.setVerticalScrollBarEnabled(false);
    	v.setHorizontalScrollBarEnabled(false);
    	
        // Cache management
    	String cachePath="/data/data/" + getPackageName() + "/cache";
    	v.getSettings().setAppCachePath(cachePath);
        // 4*1024*1024 = 4194304 bytes.
        v.getSettings().setAppCacheMaxSize(4*1024*1024);
    	v.getSettings().setAllowFileAccess(true);
    	v.getSettings().setAppCacheEnabled(true);
    	v.getSettings().setDomStorageEnabled(true);
    	
        // Grow the application cache quota when it is full
        v.setWebChromeClient(new WebChromeClient()
        {
        	@Override
        	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        	{
        		// Example: a page needing 1 MB more gets a 2 MB quota.
        		quotaUpdater.updateQuota(2* spaceNeeded);
        	}
        });
        
        // Check if we have large screen or not
        float density = metrics.densityDpi;
        // Example: densityDpi 320 / 160 = 2, and 1440 pixels / 2 = 720 dp, which counts as xlarge.
        density /= DisplayMetrics.DENSITY_DEFAULT;
        float width = metrics.widthPixels; 
        width /= density;
        boolean xlarge = width >= 720f;
        
        // Get OS version and device name
        String osname = "Android " + Build.VERSION.RELEASE;
        String devicename = Build.MODEL;
        
        // Create access to GMG
        String url = saxHandler.gmgEndpoint + "/mobile/index/xlarge/" + (xlarge ? '1' : '0');
        url += "/os/" + Uri.encode(osname);
        url += "/device/" + Uri.encode(devicename);
        if (saxHandler.gmgBuildId != null)
        {
        	url += "/bid/" + saxHandler.gmgBuildId;
        }
        
        // Check if cache is empty or not
        final String finalUrl;
        
        final String fallbackUrl;
        if (xlarge)
        {
        	fallbackUrl = "file:///android_asset/gmg/gmg_tablet.html";
        }
        else
        {
        	fallbackUrl = "file:///android_asset/gmg/gmg_phone.html";
        }
        
        File cachePresentFile = new File(cachePath + "/cachepresent.dummy");
        boolean cachePresent = cachePresentFile.exists();
        
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfos = cm.getActiveNetworkInfo();
        
        // Online, pages always come from the network; offline with the marker, only from cache;
        // otherwise the bundled page loads.
        if (netInfos != null && netInfos.isConnected())
        {
        	// We have an Internet connection
        	v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        	finalUrl = url;
        }
        else if (cachePresent)
        {
        	v.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        	finalUrl = url;
        }
        else
        {
        	finalUrl = fallbackUrl;
        }
        
        // Links are opened outside of GMG, errors fall back to the local page
        v.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
        	{
        		// The fallback matches the screen class chosen above.
        		view.loadUrl (fallbackUrl);
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		
        		// Returning true keeps the WebView from loading the link; if no app handles it,
        		// false lets the WebView load it itself.
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	try 
            	{
            		startActivity(intent);
                	return true;
            	}
            	catch(ActivityNotFoundException  e)
            	{
            		return false;
            	}
            	
        	}
        });
        
        // Load the page
        v.loadUrl(finalUrl);
        
        setContentView(v, lp);
    }

}
