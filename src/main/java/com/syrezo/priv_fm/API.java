/*
 * Sends a form-encoded HTTP request to the base address plus a path and parses the whole reply as
 * one JSON object, blocking the calling thread until it succeeds or gives up. Each call merges the
 * stored login credentials, any extra fields and the installed app version into the request body.
 * A network or parse failure sends control into reconnect, which waits two seconds and calls
 * request again with a higher attempt counter. A toast is posted to the activity's handler on
 * every fourth attempt, and null is returned once the counter reaches 10.
 */
package com.syrezo.priv_fm;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    
    /**
     * Can be overridden with the priv_fm.api_url system property; request paths are appended with
     * no separator, so the base itself must end with the slash.
     */
    static String url = System.getProperty("priv_fm.api_url", "https://chat-service.example/rest/index.php/");
    String requestPath;
    
    /**
     * Starts at attempt 0, so the no-API toast is shown on the very first failure.
     */
    static JSONObject request(MainActivity context, String requestPath, String requestMethod) {
        return request(context, requestPath, requestMethod, null, 0);
    }
    
    /**
     * Same as the three-argument form, plus extra form fields that can override the stored
     * credentials.
     */
    static JSONObject request(MainActivity context, String requestPath, String requestMethod, Map<String, String> extraMap) {
        return request(context, requestPath, requestMethod, extraMap, 0);
    }
    
    /**
     * counter is the number of attempts already made; callers outside the retry path pass 0.
     */
    static JSONObject request(MainActivity context, String requestPath, String requestMethod, Map<String, String> extraMap, int counter) {
        HttpURLConnection conn = null;
        try {
            Map<String, String> requestMap = new HashMap();
            Map<String, String> userMap = getPreparedUser(context);
            InputStreamReader isr;
            BufferedReader in;
            URL url;
            String line;
            
            // Credentials go in first, then extraMap, then app_version, so an extra field with the
            // same key replaces a credential, and app_version replaces both.
            if(null != userMap){
                requestMap.putAll(userMap);
            }
            if(null != extraMap){
                requestMap.putAll(extraMap);
            }
            
            try {
                // If the package lookup fails, the request still goes out, just without
                // app_version.
                requestMap.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            String url_base = API.url+requestPath;
            String data = "";
            String type = "application/x-www-form-urlencoded";
            
            // Builds "k1=v1&k2=v2&" with a trailing ampersand, in HashMap order, so field order is
            // not fixed; String.valueOf sends a null value as the text null.
            for (Map.Entry<String, String> entry : requestMap.entrySet()) {
                data += URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8") + "&";
            }
            
            url = new URL(url_base);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty( "Content-Type", type );
            // The body is pure ASCII after URLEncoder, so the byte count equals the character
            // count whatever the default charset.
            conn.setRequestProperty( "Content-Length", Integer.toString(data.getBytes().length));
            OutputStream os = conn.getOutputStream();
            os.write( data.getBytes() );
            
            StringBuilder sb = new StringBuilder();
            // getInputStream completes the exchange and throws IOException on a connection failure
            // or an HTTP error status, which leads to the retry below.
            isr = new InputStreamReader(conn.getInputStream());
            in = new BufferedReader(isr);
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // parsing.
            while ((line = in.readLine()) != null){
                sb.append(line);
            }
            in.close();
            conn.disconnect();
            
            String response = sb.toString();
            return new JSONObject(response);
        } catch (final IOException ex) {
            Log.e("xxx API IOException", "requestPath: "+requestPath+" error: "+ex.toString());
            if(conn != null){
                conn.disconnect();
            }
            // With counter values 0 to 10, the toast fires on attempts 0, 4 and 8 only.
            if(counter%4 == 0){
                context.handler.post(context.noAPIToast);
            }
            // Retry after a pause until the attempt counter reaches 10
            return (counter == 10) ? null : reconnect(context, requestPath, requestMethod, extraMap, counter);
        } catch (final JSONException ex) {
            // A reply that is not a JSON object is retried exactly like a network failure.
            Log.e("xxx API JSONException", "requestPath: "+requestPath+" error: "+ex.toString());
            if(counter%4 == 0){
                context.handler.post(context.noAPIToast);
            }
            // Traced: attempts 0 to 10 make at most 11 requests with 10 two-second pauses, about
            // 20 seconds, before null is returned.
            return (counter == 10) ? null : reconnect(context, requestPath, requestMethod, extraMap, counter);
        }
    }
    
    /**
     * Each retry recurses through request, adding two stack frames per attempt, bounded by the
     * counter limit of 10.
     */
    private static JSONObject reconnect(MainActivity context, String requestPath, String requestMethod, Map<String, String> extraMap, int counter) {
        Log.d("xxx API Reconnect", "");
        try {
            // The pause blocks the caller's thread, which is one more reason request must run off
            // the main thread.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.d("xxx API Reconnect Error", e.toString());
            // Restores the interrupt flag; the retry still goes ahead.
            Thread.currentThread().interrupt();
        }
        return request(context, requestPath, requestMethod, extraMap, counter+1);
    }
    
    /**
     * Returns null when no email is stored, so the request is sent without credentials; only the
     * email key is checked, so a missing password is added as null.
     */
    static Map<String, String> getPreparedUser(MainActivity context){
        Map<String, String> returnMap;
        
        if (!context.getPreferences().contains("user_email")) {
            returnMap = null;
        } else {
            returnMap = new HashMap();
            returnMap.put("user_email", context.getPreferences().getString("user_email", null));
            returnMap.put("user_password", context.getPreferences().getString("user_password", null));
        }
        return returnMap;
    }
    
}
