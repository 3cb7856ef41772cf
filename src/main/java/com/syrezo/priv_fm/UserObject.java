package com.syrezo.priv_fm;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * One user as the API sends it, with the strings that UserInfo shows.
 */
public class UserObject {

    private final JSONObject user;

    UserObject(JSONObject user) {
        this.user = user;
    }

    String getName() {
        return user.optString("user_first_name");
    }

    String getAvatarSmall() {
        return user.optString("user_avatar_url_small");
    }

    String getAvatarMedium() {
        return user.optString("user_avatar_url_medium");
    }

    String getAvatarLarge() {
        return user.optString("user_avatar_url_large");
    }

    /**
     * The arguments UserInfo reads. A JSON null shows as empty, and the city ends in ", " when
     * present, as UserBrowser prepares them.
     */
    Bundle getMap() {
        Bundle bundle = new Bundle();
        String city = text("user_city");
        bundle.putString("user_first_name", getName());
        bundle.putString("user_country", text("user_country"));
        bundle.putString("user_city", city.isEmpty() ? city : city + ", ");
        bundle.putString("user_distance", user.optString("user_distance", "0"));
        bundle.putString("user_description", text("user_description"));
        return bundle;
    }

    private String text(String key) {
        String value = user.optString(key, "null");
        return value.equals("null") ? "" : value;
    }
}
