/*
 * Feeds a grid of user tiles from a shared list of PanelObject rows and turns taps on each tile's
 * friend, favorite and chat icons into server requests or a conversation screen. getView recycles
 * row views through a ViewHolder, sets the icons via prepareButtons and rebinds click listeners
 * for the current position. A tap goes to setOnClick, which either opens ChatConversation with a
 * Bundle built by setBundle or starts ButtonRequestTask to POST the row's user ID on a background
 * thread. The list belongs to the PanelGridView that creates the adapter, and setParent must be
 * called before any favorite or friend tap, since those taps redraw that grid.
 */
package com.syrezo.priv_fm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PanelAdapter extends BaseAdapter {

    /**
     * Button codes passed to setOnClick; the chosen code also travels to ButtonRequestTask as a
     * string.
     */
    public final static Integer LISTENER_FRIEND = 1;
    public final static Integer LISTENER_FAVORITE = 2;
    public final static Integer LISTENER_CHAT = 3;

    final private MainActivity context; 
    private final List<PanelObject> mPanelListMap;
    private PanelGridView panelGridview;

    /**
     * typeFriend and friendRequest hold the state of whichever row was bound or clicked last, so
     * getView and setOnClick each reload them before use.
     */
    private Integer typeFriend;
    private Integer friendRequest;
    /**
     * Code of the last clicked button, written by setOnClick.
     */
    private Integer typeButton;
    View rowView;
    Handler handler = new Handler();
    /**
     * Replaced with a fresh Bundle by setBundle before each conversation is opened.
     */
    Bundle bundle = new Bundle();

    PanelAdapter( MainActivity context, List<PanelObject> mUserListMap) {
        this.mPanelListMap = mUserListMap;
        this.context = context;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    static class ViewHolder {
        int position; 
        ImageView image; 
        ProgressBar progress;
        TextView text;
        ImageView buttonChat;
        ImageView buttonFavorite;
        ImageView buttonFriend;
    }

    @Override
    public int getCount() {
        return mPanelListMap.size();
    }

    @Override
    public Object getItem(int position) {
        return mPanelListMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so they shift whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        View rowView = convertView;

        // A null convertView means no recycled row is available, so a new row and holder are made;
        // otherwise the holder stored in the tag is reused.
        if(rowView == null) {

            rowView = context.getLayoutInflater().inflate(R.layout.panel_gridview_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) rowView.findViewById(R.id.textview_panel_gridview);
            holder.image = (ImageView) rowView.findViewById(R.id.imageview_panel_gridview);
            holder.buttonChat = (ImageView) rowView.findViewById(R.id.button_panel_chat);
            holder.buttonFavorite = (ImageView) rowView.findViewById(R.id.button_panel_favorite);
            holder.buttonFriend = (ImageView) rowView.findViewById(R.id.button_panel_friend);

            rowView.setTag(holder);

        } else {

            holder = (ViewHolder) rowView.getTag();
        }

        // Must run before prepareButtons, which reads these fields rather than the row itself.
        typeFriend = mPanelListMap.get(position).getTypeFriend();
        friendRequest = mPanelListMap.get(position).getFriendRequest();

        prepareButtons(position, holder);

        // Listeners are set on every bind, replacing those of the view's previous position, so a
        // recycled view acts on the item it now shows.
        holder.buttonChat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setOnClick(LISTENER_CHAT, position);
            }
        });

        holder.buttonFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is set before invalidateViews so the redraw shows the done icon through
                // prepareButtons; it stays set for the life of this PanelObject.
                mPanelListMap.get(position).setFavoriteRequest(true);
                setOnClick(LISTENER_FAVORITE, position);
                panelGridview.gridView.invalidateViews();
            }
        });
        holder.buttonFriend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPanelListMap.get(position).setFriendClicked(true);
                setOnClick(LISTENER_FRIEND, position);
                panelGridview.gridView.invalidateViews();
            }
        });


        holder.text.setText(mPanelListMap.get(position).getUserName());
        // Avatar text that is empty or the literal "null" falls back to the bundled default image;
        // any other value is loaded by Picasso.
        if(!mPanelListMap.get(position).getAvatar().equals("null") && !mPanelListMap.get(position).getAvatar().isEmpty()) Picasso.with(context).load(mPanelListMap.get(position).getAvatar()).into(holder.image);
        else holder.image.setImageResource(R.drawable.default_avatar);		

        // Whole-tile click comes from the PanelObject, where PanelGridView sets it to open that
        // user's panel.
        rowView.setOnClickListener(mPanelListMap.get(position).getOnClickListener());

        return rowView;

    }

    /**
     * Friend icon: typeFriend -1 shows add-user, and 0 shows add-user only when friendRequest
     * equals this row's user ID (request 42 on user 42); otherwise the plain user icon. Favorite 0
     * shows an empty star, any other value a full star. The pending-click flags, checked last,
     * override both with the done icon.
     */
    private void prepareButtons(int position, ViewHolder holder) {

        if(typeFriend != -1) {
            if(typeFriend == 0 && friendRequest != null && friendRequest.equals(mPanelListMap.get(position).getUserID())) holder.buttonFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_user_add_dark));
            else holder.buttonFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_user_dark));
        } else holder.buttonFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_user_add_dark));

        if(mPanelListMap.get(position).getFavorite() == 0) holder.buttonFavorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_star_empty_dark));
        else holder.buttonFavorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_star_dark));

        if(mPanelListMap.get(position).getFavoriteRequest() == true) holder.buttonFavorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_done_dark));
        if(mPanelListMap.get(position).getFriendClicked() == true) holder.buttonFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_done_dark));

    }

    /**
     * Chooses the API path from the button and the friendship state. Branches that open a
     * conversation leave the path null and send no request.
     */
    private void setOnClick(int typeButton, int position) {

        String path = null;
        this.typeButton = typeButton;
        // The clicked row's state: the fields hold the row bound last.
        typeFriend = mPanelListMap.get(position).getTypeFriend();
        friendRequest = mPanelListMap.get(position).getFriendRequest();

        // Friend button: -1 sends an invite, 0 with a request from this user accepts it, and every
        // other case opens the conversation. Favorite button: 0 adds the favorite, otherwise the
        // conversation opens.
        if(typeButton == LISTENER_FRIEND) {
            if(typeFriend == -1) {
                path = "friendship/invite";
            } else  if(typeFriend == 0) {
                if(friendRequest != null && friendRequest.equals(mPanelListMap.get(position).getUserID())) 
                    path = "friendship/accept";
                else {
                    setBundle(position);
                    context.runFragment(new ChatConversation(), "chatConversation", bundle);
                }
            } else {
                setBundle(position);
                context.runFragment(new ChatConversation(), "chatConversation", bundle);
            }
        } else if(typeButton == LISTENER_FAVORITE) {
            if(mPanelListMap.get(position).getFavorite() == 0) {
                path = "favorite/add";
            } else {
                setBundle(position);
                context.runFragment(new ChatConversation(), "chatConversation", bundle);
            }
        } else if(typeButton == LISTENER_CHAT){
            setBundle(position);
            context.runFragment(new ChatConversation(), "chatConversation", bundle);
        }
        // Only invite, accept and favorite add reach the network; button code and position are
        // passed as strings and parsed back inside the task.
        if(path != null) new ButtonRequestTask().execute(path, Integer.toString(typeButton), Integer.toString(position));
    }

    /**
     * Runs one POST on a background thread, sending the row's user ID as guest_id.
     */
    private class ButtonRequestTask extends  AsyncTask<String, Void, Boolean> {
        private  String path;
        private int typeButton; 
        private int position; 

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;

            path = params[0];
            this.typeButton = Integer.parseInt(params[1]);
            position = Integer.parseInt(params[2]);

            Map<String, String> postValues = new HashMap<String, String>();
            // getItem reads the list when the task runs, so the position must still index the same
            // user by then.
            postValues.put("guest_id", ((PanelObject)getItem(position)).getUserID().toString());

            JSONObject response = API.request(context, path, "POST", postValues);

            try {
                // Boolean.parseBoolean yields true only for "true" in any letter case; a null
                // response or a missing key throws, is logged and leaves the result false.
                result = Boolean.parseBoolean(response.getString("data"));				
            } catch(Exception ex) {
                Log.d("xxx PanelAdapter doInBackground", ex.toString());
            }
            return result;
        }
    }

    final Runnable sendAPI = new Runnable()
        {
            public void run()
            {
                if(typeButton == 1) {
                }
            }
        };

    /**
     * Stores the grid fragment whose GridView is redrawn after favorite and friend taps.
     */
    void setParent(PanelGridView parentGV) {
        panelGridview = parentGV;
    }

    /**
     * Gives each conversation opened its own Bundle, since the drawer keeps the one it is handed.
     */
    private void setBundle(int position) {
        bundle = new Bundle();
        bundle.putInt("guest_id", ((PanelObject)getItem(position)).getUserID());
        bundle.putString("guest_first_name", ((PanelObject)getItem(position)).getUserName());
        bundle.putString("guest_avatar", ((PanelObject)getItem(position)).getAvatar());
    }


}
