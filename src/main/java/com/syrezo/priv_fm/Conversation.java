/*
 * Lists the user's conversations page by page, each row showing the other person, the last
 * message, its time and a read flag. loadData fetches "conversations/<page>" on a worker thread,
 * stores the data array in a shared field and posts updateResults or loadFailed to the handler.
 * Scrolling to the bottom of a list longer than ten rows raises page and loads the next page.
 * prepareScrollListView, run again after each load, removes the bottom padding and the progress
 * bar. An empty first page replaces this screen with UserListEmpty.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation extends ListViewFragment{
    JSONObject data;
    JSONArray array;
    ListView mListView;
    Handler handler = new Handler();
    boolean isLoading = false;
    Integer page = 0;
    /**
     * Last item count that triggered a page load, so repeated scroll callbacks at the same bottom
     * position load that page only once.
     */
    private int preLast;

    private void prepareScrollListView()
    {
        mListView = getListView();
        // Resets the padding and hides the next-page bar; installing the scroll listener again
        // keeps preLast and page, since both are fields.
        mListView.setPadding(0, 0, 0, 0);

        progressbarNextPage.setVisibility(View.GONE);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView lw, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                switch(lw.getId())
                {
                    case android.R.id.list:
                        // Example: first visible 5 with 7 visible gives 12, and with 12 items in
                        // total that is the bottom; if preLast is not 12 and the total exceeds 10,
                        // page advances and the next page loads.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if(lastItem == totalItemCount)
                        {
                            if(preLast!=lastItem)
                            {

                                // Lists of ten rows or fewer never request another page.
                                if( totalItemCount > 10)
                                {
                                    preLast = lastItem;
                                    page++;
                                    progressbarNextPage.setVisibility(View.VISIBLE);
                                    // The 50 bottom padding is added while the bar shows, and
                                    // prepareScrollListView removes it after the load.
                                    mListView.setPadding(0, 0, 0, 50);
                                    loadData();
                                }
                            }
                        }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }
    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        prepareScrollListView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        allowEmoticons = true;
        allowLinkify = false;
        // The first page is requested at creation, before the view exists; its results are applied
        // later through the handler.
        loadData();
    }
    void loadData()
    {
        Thread t1 = new Thread() {
            public void run() {
                JSONObject data;
                try{
                    // A null reply, and a missing or non-array data field, both lead to
                    // loadFailed.
                    data = API.request(context, "conversations/"+Integer.toString(page), "POST");
                    if( data != null )
                    {
                        // array is written on the worker thread and read by updateResults after
                        // the post.
                        array 				= data.getJSONArray("data");

                        handler.post(updateResults);
                    }
                    else handler.post(loadFailed);
                }catch(JSONException e){
                    Log.d("xxx Conversation loadData", e.toString());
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
    final Runnable loadFailed = new Runnable(){
        public void run(){
            Conversation.super.loadCompleted();
            if(page > 0)
            {
                page--;
                prepareScrollListView();
            }
        }
    };
    final Runnable updateResults = new Runnable(){
        @SuppressWarnings("deprecation")
        public void run(){
            // Only an empty page 0, with conversation as the activity's last fragment tag,
            // switches to UserListEmpty and passes "conversation" as the fragment argument; an
            // empty later page just ends loading.
            if( array.length() == 0 && page == 0 && context.lastFragmentTag.equals("conversation") )
            {
                Bundle mBundle = new Bundle();
                mBundle.putString("fragment", "conversation");
                context.runFragment(new UserListEmpty(), "userListEmpty", mBundle);
            } else
            {
                Conversation.super.loadCompleted();
                JSONObject obj;
                for(int i=0; i<array.length(); i++)
                {
                    try{
                        obj = array.getJSONObject(i);
                        // guest is final so the click listener below can read this row's user id,
                        // name and avatar when the row is tapped.
                        final JSONObject guest = obj.getJSONObject("guest");
                        ListViewObject itemObject 	= new ListViewObject();

                        itemObject.setTitle(guest.getString("user_first_name"));
                        itemObject.setDescription(obj.getString("message_content"));
                        itemObject.setImage(guest.getString("user_avatar_url_small"));
                        itemObject.setTime(Helper.friendlyTime(context, obj.getString("message_date"),true));

                        // Tapping a row opens ChatConversation with the guest's id, first name and
                        // small avatar URL.
                        View.OnClickListener listener = new View.OnClickListener(){
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    Bundle mBundle = new Bundle();
                                    mBundle.putInt("guest_id", guest.getInt("user_id"));
                                    mBundle.putString("guest_first_name",guest.getString("user_first_name"));
                                    mBundle.putString("guest_avatar", guest.getString("user_avatar_url_small"));

                                    context.runFragment(new ChatConversation(), "chatConversation", mBundle);

                                }catch(Exception e)
                                {
                                    Log.d("xxx Conversation onClick", e.toString());
                                }
                            }
                        };
                        itemObject.setOnClickListener(listener);

                        // 1 = unread, 0 = read
                        if(obj.getInt("message_seen") == 0 )
                            itemObject.setStatus(1);
                        else
                            itemObject.setStatus(0);

                        addItem(itemObject);
                        // The adapter is notified after each added row.
                        adapter.notifyDataSetChanged();
                    } catch(Exception e) {
                        // A failure in one row, such as a missing field, is logged and only that
                        // row is skipped.
                        Log.d("xxx Conversation Runnable", e.toString());
                    }
                }

                try{
                    // Run again to hide the next-page bar and clear the padding once the new rows
                    // are in.
                    prepareScrollListView();
                }catch(Exception e){
                    Log.d("xxx Conversation prepareScrollListView", e.toString());

                }
            }
        }
    };
}
