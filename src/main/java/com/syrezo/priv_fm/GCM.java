/*
 * Registers the device for Google Cloud Messaging and reports the registration id to the server
 * through API.request on "gcm/register". register first checks Play Services. It then reuses the
 * id saved in the activity's preferences unless that id is missing or was stored under a different
 * app version code. In that case it registers in an AsyncTask, saves the id with the current
 * version and posts it. Each post runs on a new thread.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * class designed to manage Google Cloud Messaging plugin
 * 
 */

public class GCM {
	
    /**
     * Passed to gcm.register as the sender the registration is requested for.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
	
    private GoogleCloudMessaging gcm;
    private MainActivity context;
    
    // constructor
    GCM(MainActivity activity){
    	context = activity;
    }
    
    /**
     * Returns true only when Play Services reports SUCCESS; the user-recoverable and the
     * unsupported cases both return false, and only the unsupported case logs.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean response = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
            	response = false;
            } else {
                Log.d("GCM", "This device is not supported.");
                response = false;
            }
        }
        return response;
    }

    void register(){
    	// Any exception, including the RuntimeException from getAppVersion, is caught and logged
    	// here instead of reaching the caller.
    	try{
	    	if (checkPlayServices()) {
	            gcm = GoogleCloudMessaging.getInstance(context);
	            String regid = getRegistrationId();
	            

	            /*
	             * if regid is empty, we have to register with the server. Otherwise,
	             * we call the update API with the stored regid
	             */
	            if (regid.isEmpty()) {
	                gcmRegisterInBackground();
	            }else{
	            	updateAPI(regid);
	            }
	        } else {
	            Log.i("GCM", "No valid Google Play Services APK found.");
	        }
    	}catch(Exception e){
    		Log.d("GCM", e.toString());
    	}
    	
    }
    
    
    private String getRegistrationId() {
        String registrationId = context.getPreferences().getString(PROPERTY_REG_ID,"");
        if (registrationId.isEmpty()) {
            Log.i("GCM", "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes an id saved without a version count as a changed
        // version.
        int registeredVersion = context.getPreferences().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // An id from another build is treated as absent: stored version 3 with current version 4
        // returns "" and triggers a new registration.
        if (registeredVersion != currentVersion) {
            Log.i("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void gcmRegisterInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
                protected String doInBackground(Void... params) {
                    String regid = "";
                    try {
                        // gcm is normally set by register, but it is created here if it is still
                        // null.
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(SENDER_ID);
                        storeRegistrationId(regid);
                    } catch (IOException ex) {
                        Log.d("GCM", "GCM Async: " + ex);
                    }
                    // On IOException nothing is stored and the empty string is returned, which is not
                    // sent to the server.
                    return regid;
                }

            @Override
                protected void onPostExecute(String regid) {
                    // onPostExecute runs on the UI thread, and updateAPI then starts its own
                    // thread for the request.
                    if (!regid.isEmpty()) updateAPI(regid);
                }
        }.execute(null, null, null);
    }
    
    void updateAPI(final String regid){
    	// A new thread is started for each call, and no result of the request is read back.
    	Thread t1 = new Thread(){
    		@Override
    		public void run(){
    			Map<String,String> tmpMap = new HashMap<String,String>();
    			tmpMap.put("gcm_id",regid);
    			API.request(context, "gcm/register", "POST", tmpMap);
    		}
    	};
    	t1.start();
    }

    private void storeRegistrationId(String regId) {
        final int appVersion = getAppVersion(context);
        Log.i("GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = context.getPreferences().edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable because this runs inside
        // doInBackground.
        editor.commit();
    }


    /**
     * Returns the version code of the installed package. The app's own package name is always
     * found, so the catch only rewraps the checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
}
