/*
 * Shows one user's name, place and distance from strings passed in its arguments Bundle, and loads
 * nothing itself. UserBrowser and UserPanel both create it with such arguments. onCreateView reads
 * them once, so they must be set before the fragment is added.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfo extends Fragment {
    RelativeLayout          userPanelLayout;
    MainActivity            context;
    TextView                name;
    TextView                description;
    TextView                distance;
    TextView                city;
    Integer                 guestId;
    JSONObject              data;
    JSONObject              result;
    Bundle                  bundle;
    Handler                 handler         = new Handler();
    Map<String, String>     map             = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.user_info, null);

        // Arguments are required; every text below is read from this Bundle.
        bundle = getArguments();
        name        = (TextView) view.findViewById(R.id.textview_user_info_name);
        city        = (TextView) view.findViewById(R.id.textview_user_info_city);
        distance    = (TextView) view.findViewById(R.id.textview_user_info_distance);

        // user_distance may be fractional ("1.5" counts as 1); a missing value or "null" counts as
        // 0. Distance text is set only when the value is above 0. Zero or a negative value leaves
        // the view as inflated.
        String userDistance = bundle.getString("user_distance");
        int fDistance = (userDistance == null || userDistance.equals("null")) ? 0 : (int) Double.parseDouble(userDistance);

        if (fDistance > 0) {
            // The formatted whole number is followed by a space and the
            // user_panel_distance_from_you string.
            distance.setText(Helper.PrepareDistance(true, fDistance) + " " + getResources().getString(R.string.user_panel_distance_from_you));
        }

        name.setText(bundle.getString("user_first_name"));
        // city carries its own ", " when set, so the two are joined with no separator: "Paris, " +
        // "France" shows "Paris, France".
        city.setText(bundle.getString("user_city") + bundle.getString("user_country"));
        description = (TextView) view.findViewById(R.id.textview_user_info_description);
        // UserBrowser passes an empty string here.
        description.setText(bundle.getString("user_description"));

        return view;
    }


}
