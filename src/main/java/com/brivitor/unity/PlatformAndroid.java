/*
 * Provides one lazily created shared instance that holds a store helper reference and writes
 * caught exceptions to the Android info log.
 */
package com.brivitor.unity;

import android.util.Log;

public class PlatformAndroid
{
	private static final String TAG = "LCU:PlatformAndroid";
	private static PlatformAndroid instance = null;
	public static final int NOTIFICATION_RC = 100;
	public static final int NOTIFICATION_ID = 1;

	// Singleton.
	static public PlatformAndroid getInstance()
    {
        // Creates the instance on first call and returns that same one on every later call.
        if (instance == null)
            instance = new PlatformAndroid();
        return instance;
    }

	private static void log(String msg) {Log.i(TAG, msg);}
    
    private PlatformAndroid()
	{
	}

	private StoreHelper store;
	void setStoreHelper( StoreHelper helper ) {store = helper;}
	
	void onDestroy() {			
	}
	
	/**
	 * Only the exception's toString is logged; the stack trace is not.
	 */
	public void logException(Exception e)
    { 
 	    log(e.toString());
    }
}
