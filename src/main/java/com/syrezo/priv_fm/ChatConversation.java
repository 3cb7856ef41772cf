/*
 * One-to-one chat variant of Chat. In onCreate it sets the conversation socket address and chat
 * type, titles the action bar with the guest's name, and fills user from stored preferences, guest
 * from the fragment arguments, and settings with a socket name shared by both people. Everything
 * is in place before Chat's onStart creates the socket client.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

public class ChatConversation extends Chat {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Can be overridden with the priv_fm.chat_url system property.
        websocketURL = System.getProperty("priv_fm.chat_url", "https://chat-service.example:8091");
        chatType = CHAT_TYPE_CONVERSATION;
        // The fragment must be created with arguments; missing keys give 0 for guest_id and null
        // for the name and avatar.
        Bundle bundle = this.getArguments();
        int guestId = bundle.getInt("guest_id");
        String guestFirstName = bundle.getString("guest_first_name");
        String guestAvatar = bundle.getString("guest_avatar");
        if(null != context.actionBar){
            context.actionBar.setTitle(guestFirstName);
        }
        
        try {
            // Preferences that are not stored fall back to 0 or null, and JSONObject.put with a
            // null value removes the key instead of storing it.
            user.put("id", context.getPreferences().getInt("user_id", 0));
            user.put("first_name", context.getPreferences().getString("user_first_name", null));
            user.put("avatar", context.getPreferences().getString("user_avatar_url_small", null));
            user.put("country", context.getPreferences().getString("user_country", null));
            user.put("city", context.getPreferences().getString("user_city", null));
            user.put("gender", context.getPreferences().getInt("user_gender", 0));
            user.put("age", context.getPreferences().getInt("user_age", 0));
            user.put("last_visit", context.getPreferences().getString("user_last_visit", null));
            
            guest.put("id", guestId);
            guest.put("first_name", guestFirstName);
            guest.put("avatar", guestAvatar);
            
            int userId = user.getInt("id");
            
            // Smaller id first, so both participants get the same socket name
            if(guestId > userId){
                // Traced: user 7 with guest 12 gives 7-12, and user 12 with guest 7 also gives
                // 7-12, so both sides open the same socket name.
                settings.put("socket", userId+"-"+guestId);
            } else {
                settings.put("socket", guestId+"-"+userId);
            }
            settings.put("user", user);
            settings.put("guest", guest);
        } catch (JSONException ex) {
            Log.d("xxx ChatConversation JSONException", ex.toString());
        }
    }
}
