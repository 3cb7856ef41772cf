/*
 * Holds one user tile's data for PanelAdapter: name, avatar text, user ID, the friendship and
 * favorite codes parsed by PanelGridView, and click listeners. The Integer fields stay null until
 * set, and the adapter unboxes typeFriend and favorite when comparing, so a tile needs both set
 * before it is shown. favoriteRequest and friendClicked start false; the adapter sets them on a
 * tap and then shows the done icon for that tile.
 */
package com.syrezo.priv_fm;

import android.view.View;

public class PanelObject {

    private String userName;
    private Integer userID;
    private Integer position;
    private String avatar;
    private Integer typeFriend;
    private Integer friendRequest;
    private Integer favorite;
    private boolean favoriteRequest;
    private boolean friendClicked;

    /**
     * Click handler for the whole tile, attached to the row view by PanelAdapter.
     */
    private View.OnClickListener listener;
    private View.OnClickListener listenerFavorite;
    private View.OnClickListener listenerFriend;
    private View.OnClickListener listenerChat;

    String getUserName() { return userName; }
    Integer getUserID() { return userID; }
    Integer getPosition() { return position; }
    Integer getFavorite() { return favorite; }
    Integer getTypeFriend() { return typeFriend; }
    Integer getFriendRequest() { return friendRequest; }

    String getAvatar() { return avatar; }

    void setUserName(String tmpString) { userName = tmpString; }
    void setAvatar(String tmpString) { avatar = tmpString; }
    public void setOnClickListener(View.OnClickListener event) { listener = event; }
    public View.OnClickListener getOnClickListener() { return listener; }
    public void setOnClickListenerFavorite(View.OnClickListener event) { listenerFavorite = event; }
    public View.OnClickListener getOnClickListenerFavorite() { return listenerFavorite; }
    public void setOnClickListenerFriend(View.OnClickListener event) { listenerFriend = event; }
    public View.OnClickListener getOnClickListenerFriend() { return listenerFriend; }
    public void setOnClickListenerChat(View.OnClickListener event) { listenerChat = event; }
    public View.OnClickListener getOnClickListenerChat() { return listenerChat; }
    void setUserId(Integer userId) { userID = userId; }
    void setPosition(Integer tmpPosition) { position = tmpPosition; }
    void setFavorite(Integer tmpFavorite) { favorite = tmpFavorite; }
    void setFriendRequest(Integer tmpFriendRequest) { friendRequest = tmpFriendRequest; }
    void setTypeFriend(Integer tmpTypeFriend) { typeFriend = tmpTypeFriend; }
    boolean getFavoriteRequest() { return favoriteRequest; }
    void setFavoriteRequest(boolean boolValue) { favoriteRequest = boolValue; }
    boolean getFriendClicked() { return friendClicked; }
    void setFriendClicked(boolean boolValue) { friendClicked = boolValue; }

}
