/*
 * Shows the user's notifications as a paged, endlessly scrolling list in the inherited list
 * fragment. onCreate starts LoadData for page 0, and its onPostExecute hands each page's array to
 * createNotificationList. That method turns each entry into a ListViewObject, adds it to the
 * adapter and attaches the scroll listener. Reaching the bottom of a long enough list raises page
 * and loads the next one. Tapping a row marks it seen locally, then either opens the sender's
 * panel or reports the seen state to the server.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends ListViewFragment {

    Handler handler = new Handler();
    /**
     * The last page requested; the scroll listener raises it, and it is lowered again when that
     * page fails.
     */
    Integer page = 0;
    /**
     * The item count at which the last page load fired, so staying at the same bottom does not
     * fire again.
     */
    private int preLast;
    JSONArray array;
    ListView mListView;
    JSONObject data;
    /**
     * Entries read in the latest batch, skipped ones included.
     */
    Integer count;
    ListView mListViewConversation;

    private void createNotificationList(JSONArray array) {
        super.loadCompleted();
        count = 0;

        // Only an empty first page, while this screen is still the top fragment, swaps in the
        // empty-list screen; an empty later page falls through and adds nothing. onPostExecute
        // passes only non-null arrays.
        if (array != null && array.length() == 0 && page == 0 && context.lastFragmentTag.equals("notification")) {
            Bundle mBundle = new Bundle();
            mBundle.putString("fragment", "notification");
            context.runFragment(new UserListEmpty(), "userListEmpty", mBundle);
        } else {

            try {

                for (int i = 0; i < array.length(); i++) {

                    count++;
                    final JSONObject item = array.getJSONObject(i);
                    final JSONObject user = item.getJSONObject("notification_from");
                    final ListViewObject itemObject = new ListViewObject();
                    // The type arrives as a string; a non-numeric value ends the loop in the
                    // NumberFormatException handler, keeping the rows already added.
                    final Integer type = Integer.parseInt(item.getString("notification_type"));

                    /**
                     * Notifications of type 1 are not listed
                     */

                    if (type != 1) {

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {

                                    // Mark as seen
                                    itemObject.setStatus(0);
                                    // Invalidating redraws the rows, so the cleared status shows
                                    // at once.
                                    adapter.notifyDataSetInvalidated();

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("guest_id", Integer.parseInt(user.getString("user_id")));
                                    bundle.putString("guest_first_name", user.getString("user_first_name"));
                                    bundle.putString("guest_avatar", user.getString("user_avatar_url_small"));

                                    if (type == 1) {
                                        context.runFragment(new ChatConversation(), "chatConversation", bundle);
                                    } else {
                                        context.runFragment(new UserPanel(), "userPanel", bundle);
                                    }

                                } catch (Exception ex) {
                                    Log.d("xxx Notification onClick", ex.toString());
                                }
                            }
                        };

                        // Used for rows with no named sender or of type 4: it marks the row seen
                        // here and on the server, but opens no screen.
                        View.OnClickListener listenerNotificationSeen = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mark as seen
                                try {
                                    itemObject.setStatus(0);
                                    adapter.notifyDataSetInvalidated();
                                    new MarkNotificationAsSeen().execute(user.getInt("user_id"));
                                } catch (JSONException ex) {
                                    Log.d("xxx Notification JSONException", ex.toString());
                                }
                            }
                        };

                        // Named senders, except for type 4, get their name before the title, their
                        // avatar, and a listener that marks the row seen and opens UserPanel. The
                        // rest get the bare title and the text "null" as image.
                        if (user.has("user_first_name") && type != 4) {
                            itemObject.setTitle(user.getString("user_first_name") + " " + getNotificationTitle(context, type));
                            itemObject.setImage(user.getString("user_avatar_url_small"));
                            itemObject.setOnClickListener(listener);
                        } else {
                            itemObject.setTitle(getNotificationTitle(context, type));
                            itemObject.setImage("null");
                            itemObject.setOnClickListener(listenerNotificationSeen);
                        }

                        // The description holds the notification date as formatted by
                        // Helper.friendlyTime.
                        itemObject.setDescription(Helper.friendlyTime(context, item.getString("notification_date"), false));

                        // Status 1 marks an unseen notification, 0 a seen one.
                        if (item.getInt("notification_seen") == 0) {
                            itemObject.setStatus(1);
                        } else {
                            itemObject.setStatus(0);
                        }

                        addItem(itemObject);
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException ex) {
                Log.d("xxx Notification JSONException", ex.toString());
            } catch (NumberFormatException ex) {
                Log.d("xxx Notification NumberFormatException", ex.toString());
            }

            try {
                // Runs after every page so that the listener is attached again and the padding for
                // the next-page bar is reset.
                prepareScrollListView();
            } catch (Exception ex) {
                Log.d("xxx Notification createNotificationList", ex.toString());
            }
        }
    }

    private void prepareScrollListView() {
        mListView = getListView();
        mListView.setPadding(0, 0, 0, 0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                switch (lw.getId()) {
                    case android.R.id.list:

                        // One past the last visible position.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // Load the next page once the end of the list is reached
                        if (lastItem == totalItemCount && preLast != lastItem && totalItemCount > 10) {
                            preLast = lastItem;
                            page++;
                            progressbarNextPage.setVisibility(View.VISIBLE);
                            // The bottom padding keeps the last row clear of the next-page bar.
                            mListView.setPadding(0, 0, 0, 50);
                            new LoadData().execute(page);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts loading page 0 when the fragment is created.
        new LoadData().execute(0);
    }


    /**
     * @param context Context
     * @param type    Integer
     * @return String
     */
    static String getNotificationTitle(Context context, Integer type) {

        int resourceId = 0;

        // Comparing an Integer with an int unboxes it, so these are value comparisons against the
        // ids in the integer resources; unmatched types get the catch-all string.
        if (type == context.getResources().getInteger(R.integer.notification_chat)) {
            resourceId = R.string.notification_type_1;
        } else if (type == context.getResources().getInteger(R.integer.notification_friend)) {
            resourceId = R.string.notification_type_2;
        } else if (type == context.getResources().getInteger(R.integer.notification_friend_accept)) {
            resourceId = R.string.notification_type_3;
        } else if (type == context.getResources().getInteger(R.integer.notification_favorite)) {
            resourceId = R.string.notification_type_4;
        } else if (type == context.getResources().getInteger(R.integer.notification_favorite_online)) {
            resourceId = R.string.notification_type_5;
        } else {
            resourceId = R.string.notification_type_99;
        }

        if (resourceId == 0) {
            return null;
        } else {
            return context.getResources().getString(resourceId);
        }
    }

    /**
     * Loads a page of notifications in another thread
     */
    public class LoadData extends AsyncTask<Integer, Void, JSONArray> {

        /**
         * Remembers the requested page, so onPostExecute knows whether a later page failed.
         */
        int page;

        protected JSONArray doInBackground(Integer... params) {
            JSONArray array = null;
            page = params[0];

            try {
                JSONObject response = API.request(context, "notifications/" + (params[0]), "POST");
                // A null response returns null, and onPostExecute then ends the load.
                if (response != null) {
                    // Stores the data object in the fragment's field from the background thread.
                    data = response.getJSONObject("data");
                    array = data.getJSONArray("notifications");
                }
            } catch (Exception ex) {
                Log.d("xxx Notification LoadData doInBackground", ex.toString());
            }
            return array;
        }

        protected void onPostExecute(JSONArray array) {
            if (array != null) {
                Notification.this.array = array;
                createNotificationList(array);
            } else {
                // A failed next page is counted back, so the next load asks for it again, and the
                // next-page bar and padding go.
                Notification.super.loadCompleted();
                if (page > 0) {
                    Notification.this.page--;
                    prepareScrollListView();
                }
            }
        }
    }

    /**
     * Mark notification as seen
     */
    private class MarkNotificationAsSeen extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... userID) {
            Boolean respond;

            try {
                API.request(context, "user/" + userID[0], "POST");
                context.new NotificationCountTask().execute();
                respond = true;
            } catch (Exception ex) {
                Log.d("RefreshNotification error:", ex.toString());
                respond = false;
            }

            return respond;
        }
    }

    /**
     * Sets the inherited context used for resources, fragment changes and API calls.
     */
    void setContext(MainActivity context) {
        this.context = context;
    }
}
