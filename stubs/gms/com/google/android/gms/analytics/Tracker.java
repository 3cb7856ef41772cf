/*
 * Stand-in for Google Play services' analytics tracker: it takes the screen name and the hits
 * and reports nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
