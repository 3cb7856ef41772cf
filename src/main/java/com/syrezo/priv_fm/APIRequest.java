/*
 * Holds the HTTP method, a path relative to API's base address and optional form fields, which
 * APIConnect reads.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;

public class APIRequest {
    
    /**
     * Passed as-is to HttpURLConnection.setRequestMethod.
     */
    final static String GET = "GET";
    final static String POST = "POST";
    
    private String method;
    private String path = null;
    private Bundle data = null;
    
    public APIRequest(String method, String path, Bundle data){
        this.method = method;
        this.path = path;
        this.data = data;
    }
    
    public String getMethod(){
        return method;
    }
    
    public String getPath(){
        return path;
    }
    
    public Bundle getData(){
        return data;
    }
}
