/*
 * Shows a paged list of users fetched from the server and opens a UserPanel when a row is tapped.
 * setRequestOptions sets the request path and parameters. loadData then posts path/page on a
 * worker thread and hands the result to updateResults or loadFailed on the main thread through
 * handler. Scrolling to the end of a list longer than 10 rows bumps page and loads again, and each
 * batch's rows are appended through the superclass's addItem. page, array and preLast are shared
 * between the scroll listener, the worker thread and the two runnables.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserList extends ListViewFragment {
    JSONArray                                   array;
    JSONObject                                  data;
    ListView                                    mListView;
    private Map<String, String>                 requestMap;
    private String                              requestPath;
    /**
     * Value of lastItem that last triggered a load, so the same bottom position triggers only
     * once.
     */
    private int                                 preLast;
    Handler                                     handler         = new Handler();
    boolean                                     isLoading       = false;
    /**
     * Page number appended to the request path; it starts at 0 and goes up by one per
     * scroll-triggered load.
     */
    Integer                                     page            = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareScrollListView();
    }

    private void prepareScrollListView() {
        mListView       = getListView();
        // Padding is reset on every call, which removes the 50px bottom space added while the next
        // page loads.
        mListView.setPadding(0, 0, 0, 0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Only a list with the standard android.R.id.list id reacts.
                switch (lw.getId()) {
                    case android.R.id.list:
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // Fires when the last row is visible, at a bottom not seen before, and
                        // only once more than 10 rows exist. E.g. with 20 rows, first visible 14
                        // and 6 visible give lastItem 20, so page 1 is requested; later callbacks
                        // at 20 are skipped until rows are added.
                        if (lastItem == totalItemCount && preLast != lastItem && totalItemCount > 10) {
                            preLast = lastItem;

                            page++;

                            progressbarNextPage.setVisibility(View.VISIBLE);
                            // Leaves room at the bottom for progressbarNextPage while the request
                            // runs.
                            mListView.setPadding(0, 0, 0, 50);

                            loadData();
                        }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called before loadData, since the request URL is path + "/" + page, giving "path/0"
     * for the first load.
     */
    void setRequestOptions (String path, Map<String, String> map) {
        requestPath = path;
        requestMap = map;
    }

    /**
     * The request runs on a plain thread, and the result goes to the main thread through the
     * handler because updateResults touches views. array is replaced, not appended, so each run
     * handles only the latest page. A null result or a failure posts loadFailed.
     */
    void loadData() {
        Thread t1 = new Thread() {
            public void run() {
                try {
                    JSONObject result   = API.request(context, requestPath + "/" + Integer.toString(page), "POST", requestMap);
                    if (result != null) {
                        array = result.getJSONArray("data");
                        handler.post(updateResults);
                    }
                    else handler.post(loadFailed);
                } catch (Exception e) {
                    Log.d("xxx UserList loadData", e.toString());
                    handler.post(loadFailed);
                }
            }
        };
        t1.start();
    }

    /**
     * A failed next page is counted back, so the next load asks for it again, and the next-page bar
     * and padding go.
     */
    final Runnable loadFailed = new Runnable() {
        public void run() {
            UserList.super.loadCompleted();
            if (page > 0) {
                page--;
                prepareScrollListView();
            }
        }
    };

    final Runnable updateResults = new Runnable() {
        public void run() {
            UserList.super.loadCompleted();

            // Only an empty first page redirects, chosen by the activity's lastFragmentTag; an
            // empty later page just adds no rows.
            if (array.length() == 0) {

                // An empty search result shows a toast and returns to the search screen.
                if (page == 0 && context.lastFragmentTag.equals("searchResult")) {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_search_zero_result), Toast.LENGTH_LONG).show();
                    context.runFragmentByTag("search", null);
                    return;
                }
                else if (page == 0 && context.lastFragmentTag.equals("favorite")) {
                    Bundle mBundle = new Bundle();
                    // The "fragment" value selects the matching message branch in UserListEmpty.
                    mBundle.putString("fragment", "favorite");
                    context.runFragment(new UserListEmpty(), "userListEmpty", mBundle);
                    return;
                }
                else if (page == 0 && context.lastFragmentTag.equals("friend")) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("fragment", "friend");
                    context.runFragment(new UserListEmpty(), "userListEmpty", mBundle);
                    return;
                }
            }

            // A JSONException on any row ends the loop there; rows added before it stay, but the
            // notify below is skipped.
            try {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject  friend   = array.getJSONObject(i);
                    ListViewObject itemObject = new ListViewObject();
                    String userAge              = friend.getString("user_age");

                    // Age is shown only when set and not "0": age 25 gives "Anna (25)", while a
                    // null or 0 age gives "Anna".
                    if (userAge == null || userAge.equals("null") || userAge.equals("0")) {
                        userAge = "";
                    }
                    else {
                        userAge = " (" + userAge + ")";
                    }

                    String user_last_visit      = friend.getString("user_last_visit");
                    // Helper.friendlyTime turns the raw last-visit value into the row's
                    // description text.
                    user_last_visit        = Helper.friendlyTime(getActivity(), user_last_visit, false);

                    itemObject.setTitle(friend.getString("user_first_name") + userAge);
                    itemObject.setDescription(user_last_visit);
                    itemObject.setImage(friend.getString("user_avatar_url_small"));

                    View.OnClickListener listener  = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Bundle bundle = new Bundle();
                                // user_id is parsed to an int because UserPanel reads guest_id
                                // with getInt; a non-numeric id is only logged.
                                bundle.putInt("guest_id", Integer.parseInt(friend.getString("user_id")));
                                context.runFragment(new UserPanel(), "userPanel", bundle);
                            } catch (Exception e) {
                                Log.d("xxx UserList onClick", e.toString());
                            }
                        }
                    };
                    itemObject.setOnClickListener(listener);
                    addItem(itemObject);
                }
                // One notify after the whole batch refreshes the list.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.d("xxx UserList updateResults", e.toString());
            }

            try {
                // Re-installing the listener also clears the bottom padding added for the
                // next-page bar.
                prepareScrollListView();
            } catch (Exception e) {
                Log.d("xxx UserList prepareScrollListView", e.toString());
            }
        }
    };
}
