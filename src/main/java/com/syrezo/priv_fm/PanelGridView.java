/*
 * Fetches a list of users from a configurable API path and shows them as tiles in a GridView
 * through PanelAdapter. onCreate builds the adapter over the shared list and calls loadData, which
 * requests on a background thread and posts updateResults or loadFailed to a Handler made on the
 * main thread. setRequestPath has to be called before onCreate, because loadData reads
 * requestPath. updateResults turns each JSON user into a PanelObject, and onResume replays it from
 * the cached array when data already exists.
 */
package com.syrezo.priv_fm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelGridView extends Fragment {

    /**
     * Last "data" array fetched; written by the loader thread, read by updateResults and onResume.
     */
    JSONArray array;
    GridView gridView;
    String requestPath;
    private MainActivity context;
    private PanelAdapter adapter;

    Handler handler = new Handler();
    List<PanelObject> list = new ArrayList<PanelObject>();
    /**
     * When true, updateResults clears the list before refilling it; only onResume sets it.
     */
    Boolean dataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = ((MainActivity) getActivity());

        adapter = new PanelAdapter(context, list);
        adapter.setParent(this);

        context.showProgressBar();

        loadData();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Coming back with a cached array rebuilds the tiles without a new request, and dataLoaded
        // makes the rebuild replace the list rather than append to it.
        if(array != null) {
            dataLoaded = true;
            handler.post(updateResults);
        }

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.panel_gridview_layout, null);

        // updateResults uses gridView, so it relies on this view having been built before the load
        // completes.
        gridView = (GridView) view.findViewById(R.id.panel_gridview);
        gridView.setAdapter(adapter);

        return view;
        
    } 

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        context.reloadConfiguration();

        setNumberColumnGridView();

    }   
    /**
     * Two columns below 500 of usable width, three otherwise; on tablets the drawer is subtracted
     * first, e.g. width 800 with drawer 300 leaves 500, giving three columns.
     */
    void setNumberColumnGridView() {
        int width = context.windowWidth;
        if(context.isTablet()) width -= context.drawerSize;
        if(width < 500) gridView.setNumColumns(2);
        else gridView.setNumColumns(3);
    }

    void setRequestPath(String tmpPath) {
        requestPath = tmpPath;
    }

    void loadData()
    {
        // The request runs off the main thread; results go back through handler so the list and
        // views change only on the main thread.
        Thread t1 = new Thread()
        {
            @Override
            public void run() {   
                try {
                    JSONObject response  = API.request(context, requestPath, "POST");	
                    // A null response or a failure posts loadFailed, which hides the progress bar.
                    if(response != null) {
                        array = response.getJSONArray("data");				
                        handler.post(updateResults);				
                    }
                    else handler.post(loadFailed);
                } catch(Exception ex) {
                    Log.d("xxx PanelGridView LoadData", ex.toString());
                    handler.post(loadFailed);
                }
            }
        };

        t1.start();
    }

    final Runnable loadFailed = new Runnable()
    {
        public void run() {
            context.hideProgressBar();
        }
    };

    final Runnable updateResults = new Runnable()
    {
        public void run() {	

            context.hideProgressBar();

            if(dataLoaded) {
                list.clear();
            }

            // A user whose fields fail to parse throws before list.add and is skipped, while the
            // rest still load.
            for (int i = 0; i < array.length(); i++) {

                try {

                    JSONObject user = array.getJSONObject(i);

                    PanelObject panelObject = new PanelObject();	
                    panelObject.setUserName(user.getString("user_first_name"));
                    panelObject.setAvatar(user.getString("user_avatar_url_medium"));
                    panelObject.setUserId(Integer.parseInt(user.getString("user_id")));
                    panelObject.setTypeFriend(Integer.parseInt(user.getString("user_is_friend")));
                    panelObject.setFriendRequest(Integer.parseInt(user.getString("user_friend_request")));
                    panelObject.setFavorite(Integer.parseInt(user.getString("user_is_favorite")));

                    // Each tile opens UserPanel for its own user, re-reading user_id from the
                    // captured JSON object when tapped.
                    panelObject.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("guest_id", Integer.parseInt(user.getString("user_id")));
                                    context.runFragment(new UserPanel(), "userPanel", bundle);
                                } catch(JSONException ex) {
                                    Log.d("xxx PanelGridView onClick", ex.toString());
                                }
                            }
                        });

                    list.add(panelObject);	

                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();

                } catch(Exception ex) {
                    Log.d("xxx PanelGridView updateResults", ex.toString());
                }

                // These run once per array element, so an empty array leaves the grid's column
                // count, visibility and adapter as they were.
                setNumberColumnGridView();

                gridView.setVisibility(View.VISIBLE);	
                gridView.setAdapter(adapter);
            }

        }	 
    };	


}
