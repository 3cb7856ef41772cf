/*
 * Turns the search bundle from Search into string request options for the "search" path and starts
 * loading through UserList; arguments must be present, the int keys are converted to text and the
 * name and age strings pass through as they are.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class SearchResult extends UserList {

    Map<String, String> map = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        map.put("search_first_name", args.getString("search_first_name"));
        map.put("search_gender", Integer.toString(args.getInt("search_gender")));
        map.put("search_order", Integer.toString(args.getInt("search_order")));
        map.put("search_age_min", args.getString("search_age_min"));
        map.put("search_age_max", args.getString("search_age_max"));

        super.setRequestOptions("search", map);
        super.loadData();

    }

}
