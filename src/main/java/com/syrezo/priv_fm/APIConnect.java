/*
 * Runs one API request on an AsyncTask background thread and reports to a listener on the UI
 * thread. The request's path is appended to API's base address, its Bundle is form-encoded into
 * the body, and the reply text is parsed into an APIResponse. Any network or JSON failure yields
 * null, which onPostExecute turns into callbackError with the same id. Unlike API.request, no
 * credentials are added and there is no retry.
 */
package com.syrezo.priv_fm;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class APIConnect extends AsyncTask<APIRequest, Void, APIResponse>{

    private APICallbackInterface listener;
    private int callbackId;
    
    /**
     * callbackId is returned unchanged in both callbacks, so one listener can tell several
     * requests apart.
     */
    APIConnect(APICallbackInterface listener, int callbackId){
        this.listener = listener;
        this.callbackId = callbackId;
    }
    
    @Override
    protected APIResponse doInBackground(APIRequest... params) {
        HttpURLConnection conn = null;
        try {
            InputStreamReader isr;
            BufferedReader in;
            URL url;
            // Only the first request passed to execute is used.
            APIRequest mAPIRequest = params[0];
            String line;
            StringBuilder sb;
            String url_base = API.url+mAPIRequest.getPath();
            String data = "";
            String type = "application/x-www-form-urlencoded";
            
            url = new URL(url_base);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod(mAPIRequest.getMethod());
            conn.setRequestProperty( "Content-Type", type );
            Bundle mBundle = mAPIRequest.getData();
            
            // With a null Bundle no body or Content-Length is written.
            if(null != mBundle){
                for(String key : mBundle.keySet()){
                    // Values are sent in their toString form, so numbers and booleans go as text.
                    String value = mBundle.get(key).toString();
                    data += URLEncoder.encode(String.valueOf(key), "UTF-8")+"="+URLEncoder.encode(value, "UTF-8")+"&";
                }
                conn.setRequestProperty( "Content-Length", Integer.toString(data.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write( data.getBytes() );
            }
            
            sb = new StringBuilder();
            isr = new InputStreamReader(conn.getInputStream());
            in = new BufferedReader(isr);
            while ((line = in.readLine()) != null){
                sb.append(line);
            }
            in.close();
            conn.disconnect();
            
            APIResponse mAPIResponse = new APIResponse();
            // setString parses the reply and throws JSONException for non-JSON text, which ends in
            // callbackError.
            mAPIResponse.setString(sb);
            return mAPIResponse;
        } catch (IOException ex) {
            Logger.getLogger(APIConnect.class.getName()).log(Level.SEVERE, null, ex);
            if(conn != null){
                conn.disconnect();
            }
        } catch (JSONException ex) {
            Logger.getLogger(APIConnect.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(APIResponse mAPIResponse) {
        super.onPostExecute(mAPIResponse);
        // A null result from doInBackground is how any failure reaches the listener.
        if(null == mAPIResponse){
            listener.callbackError(callbackId);
        } else {
            listener.callbackSuccess(callbackId, mAPIResponse);
        }
    }
    
}
