/*
 * Fills the inherited user and settings JSON objects that describe this client for a random chat,
 * and sets the server URL and chat type. A stored nonzero user_id selects the signed-in branch,
 * which copies profile fields from preferences. Otherwise a guest record with a random id and null
 * profile fields is built. Only the signed-in settings carry socket "random".
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

public class ChatRandom extends Chat {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the system property priv_fm.random_chat_url is set, it replaces the default server
		// address.
		websocketURL = System.getProperty("priv_fm.random_chat_url", "https://priv.fm:8090");
		chatType = CHAT_TYPE_RANDOM;
		
		if( context.getPreferences().getInt("user_id", 0) != 0 )
			// Zalogowany
		{
			try {
				user.put("id", context.getPreferences().getInt("user_id", 0));
				user.put("first_name", context.getPreferences().getString("user_first_name", null));
				user.put("avatar", context.getPreferences().getString("user_avatar_url_small", null));
				user.put("country", context.getPreferences().getString("user_country", null));
				user.put("city", context.getPreferences().getString("user_city", null));
				user.put("gender", context.getPreferences().getInt("user_gender", 0));
				user.put("age", context.getPreferences().getInt("user_age", 0));
				user.put("last_visit", context.getPreferences().getString("user_last_visit", null));

				settings.put("user", user);
				settings.put("guest", guest);
				settings.put("socket", "random");
			} catch (JSONException e) {
				Log.d("xxx ChatRandom OnCreate User" ,e.toString());
			}
		} else
			// Niezalogowany = gość
		{
			try {
				// Guest ids are "g" plus an integer from 0 to 9999: a random value of 0.12345
				// gives 1234, so "g1234".
				user.put("id", "g"+Integer.toString((int)(Math.random() * 10000)));
				user.put("first_name", null);
				user.put("avatar", null);
				user.put("country", null);
				user.put("city", null);
				user.put("gender", null);
				user.put("age", null);
				user.put("last_visit", null);

				settings.put("user", user);
				settings.put("guest", guest);
			} catch (JSONException e) {
				Log.d("xxx ChatRandom OnCreate Guest" ,e.toString());
			}
		}
	}
}
