/*
 * Stand-in for Google Play services' analytics hit builders: a hit is a map of its type.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("t", "screenview");
            return hit;
        }
    }

    public static class AppViewBuilder extends ScreenViewBuilder {
    }
}
