/*
 * Shows another user's profile screen for the guest_id passed in its arguments. onCreateView
 * starts a worker thread that posts "user/<id>", parses the data into a UserObject and the ban
 * flag, then hands updateResults to the main thread. updateResults either shows the banned image
 * or fills two child fragments, UserInfo and UserProfile, from the same record and reveals the
 * panel layouts.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPanel extends Fragment {
    RelativeLayout          userPanelLayout;
    LinearLayout            userPanelProfileLayout;
    ViewGroup               mContainer;
    LinearLayout            layoutUserPanelBanned;
    MainActivity            context;
    Integer                 guestId;
    JSONObject              data;
    Integer                 bannedMe;
    Bundle                  bundle;
    UserObject              userObject;
    ImageView               imgBanned;
    Handler                 handler         = new Handler();
    Map<String, String>     map             = new HashMap<>();

    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;
        context = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.user_panel, null);

        bundle = getArguments();
        // Arguments must be present; a missing guest_id reads as 0 from getInt.
        guestId = bundle.getInt("guest_id");
        layoutUserPanelBanned = (LinearLayout) view.findViewById(R.id.layout_user_panel_banned);
        userPanelProfileLayout = (LinearLayout) view.findViewById(R.id.user_panel_profile_layout);
        userPanelLayout = (RelativeLayout) view.findViewById(R.id.user_panel_layout);
        imgBanned = (ImageView) view.findViewById(R.id.imageViewBanned);

        // data, userObject and bannedMe are written on this thread and read in updateResults after
        // handler.post, which runs on the main thread. A failed request (null result) or parse is
        // only logged. guest_id goes into map only after a successful parse.
        Thread t1 = new Thread() {
            public void run() {
                try {
                    JSONObject result = API.request(context, "user/" + guestId, "POST");
                    data = result.getJSONObject("data");
                    userObject = new UserObject(data);
                    bannedMe = data.getInt("user_banned_me");
                    map.put("guest_id", guestId.toString());
                    handler.post(updateResults);
                } catch (JSONException | NullPointerException e) {
                    Log.d("xxx UserPanel JSONException", e.toString());
                }
            }
        };
        t1.start();

        return view;
    }

    final Runnable updateResults = new Runnable() {
        public void run() {
            // A nonzero user_banned_me, or a fragment no longer attached to its activity, ends
            // here with only the banned image shown and the spinner hidden; the child fragment
            // manager below needs an attached fragment.
            if (bannedMe != 0 || !isAdded()) {
                imgBanned.setVisibility(View.VISIBLE);
                context.hideProgressBar();

                return;
            }

            // context.actionBar is the activity's bar, titled with the name from UserObject.
            context.actionBar.setTitle(userObject.getName());

            Bundle bundleUserInfo = new Bundle();
            bundleUserInfo.putInt("guest_id", guestId);
            // guest_id plus UserObject's map become UserInfo's arguments, so UserInfo reads
            // whatever keys that map provides.
            bundleUserInfo.putAll(userObject.getMap());

            UserInfo        fragmentUserInfo = new UserInfo();
            fragmentUserInfo.setArguments(bundleUserInfo);
            // The child fragment manager ties both fragments to this panel, so they are removed
            // with it; commitAllowingStateLoss lets the add run even after state was saved.
            getChildFragmentManager().beginTransaction().add(R.id.user_panel_layout_container, fragmentUserInfo).commitAllowingStateLoss();

            Bundle bundleUserProfile = new Bundle();
            // UserProfile gets the raw data object in the same user_json form that UserBrowser
            // passes.
            bundleUserProfile.putString("user_json", data.toString());

            UserProfile     fragmentUserProfile = new UserProfile();
            fragmentUserProfile.setArguments(bundleUserProfile);

            getChildFragmentManager().beginTransaction().add(R.id.user_panel_profile_layout_container, fragmentUserProfile).commitAllowingStateLoss();
            // The banned layout is hidden and the two panels shown only after both adds are
            // queued.
            layoutUserPanelBanned.setVisibility(View.GONE);
            userPanelLayout.setVisibility(View.VISIBLE);
            userPanelProfileLayout.setVisibility(View.VISIBLE);

            context.hideProgressBar();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
