/*
 * Shows a two-tab host inside a fragment, with the tab set chosen by the "type" string in its
 * arguments. onCreate reads that string. onCreateView builds the tabs in the child fragment
 * manager and passes the same arguments bundle on to both tab fragments.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ListViewTab extends Fragment {

    private FragmentTabHost mTabHost;
    private String typeList;
    private Bundle bundle = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments holding a "type" entry are required here; this same bundle later goes to both
        // tabs.
        bundle = this.getArguments();
        typeList = bundle.getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.list_view_tab, container, false);
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Tab content is placed in the realtabcontent container and managed by this fragment's
        // child manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        if (typeList.equals("friend")) {
            mTabHost.addTab(mTabHost.newTabSpec("fragment1").setIndicator(getActivity().getResources().getString(R.string.fragment_title_friend)), Friend.class, bundle);
            mTabHost.addTab(mTabHost.newTabSpec("fragment2").setIndicator(getActivity().getResources().getString(R.string.fragment_title_suggestedFriend)), SuggestedFriend.class, bundle);
        } else if (typeList.equals("favorite")) {
            mTabHost.addTab(mTabHost.newTabSpec("fragment1").setIndicator(getActivity().getResources().getString(R.string.fragment_title_favorite)), Favorite.class, bundle);
            mTabHost.addTab(mTabHost.newTabSpec("fragment2").setIndicator(getActivity().getResources().getString(R.string.fragment_title_suggestedFriend)), SuggestedFriend.class, bundle);
        } else {
            // Any type other than "friend" or "favorite" gives no view at all.
            return null;
        }

        return rootView;
    }
}
