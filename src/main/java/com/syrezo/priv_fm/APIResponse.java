/*
 * Wraps a parsed JSON reply whose payload sits under the key data. getDataObject and getDataArray
 * read data as text and parse it again, while getBoolean reads it as a boolean. setString must run
 * before any getter, since until then the wrapped object is null.
 */
package com.syrezo.priv_fm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse {
    
    private JSONObject mJSONObject;
    
    public String getRaw(){
        return mJSONObject.toString();
    }
    
    public void setString(StringBuilder mStringBuilder) throws JSONException{
        mJSONObject = new JSONObject(mStringBuilder.toString());
    }
    
    public JSONObject getJSON(){
        return mJSONObject;
    }
    
    /**
     * Throws JSONException when data is missing or its text is not a JSON object.
     */
    public JSONObject getDataObject() throws JSONException{
        return new JSONObject(mJSONObject.getString("data"));
    }
    
    public JSONArray getDataArray() throws JSONException{
        return new JSONArray(mJSONObject.getString("data"));
    }
    
    public Boolean getBoolean() throws JSONException{
        return mJSONObject.getBoolean("data");
    }
    
}
