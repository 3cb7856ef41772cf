/*
 * Chat screen: a message list with an input bar pinned below it, backed by a ChatWebSocketClient
 * that is created and run on each onStart and shut down on onStop. Incoming messages reach the
 * handler as Bundles of user and message JSON text; they get a fallback name and avatar, may play
 * a sound, and become list rows. Separate handlers clear the list and show or hide the loader.
 * Typed text, emoticons picked from a popup grid, and photos encoded as strings all leave through
 * the client's sendMessage. Subclasses fill websocketURL, chatType and the settings, user and
 * guest JSON in onCreate, before onStart creates the client.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends ListViewFragment implements TakePhotoInterface {

    /**
     * Left null here; ChatConversation sets it in onCreate.
     */
    public String websocketURL;
    public PopupWindow popupWindow;
    /**
     * One of CHAT_TYPE_RANDOM or CHAT_TYPE_CONVERSATION, set by a subclass.
     */
    public int chatType;
    
    static final int CHAT_TYPE_RANDOM = 1;
    static final int CHAT_TYPE_CONVERSATION = 2;
    static final String CHAT_POPUP_EMOTICON = "emoticon";
    static final String CHAT_POPUP_PHOTO = "photo";
    
    RelativeLayout chatInput;
    EditText chatInputEditText;
    ImageView imageViewEmoticon;
    ImageView imageViewCamera;
    ImageView imageViewSend;
    /**
     * Last measured height of the input bar, used as the list's bottom margin.
     */
    Integer layoutHeigth;
    Button popupButtonPositive;
    Button popupButtonNegative;
    ViewGroup containerChat;
    /**
     * Filled by subclasses; ChatConversation puts the socket name, user and guest into it.
     */
    JSONObject settings = new JSONObject();
    JSONObject user = new JSONObject();
    JSONObject guest = new JSONObject();
    /**
     * Replaced on every onStart and set to null in onStop, so sendMessage and loadBitmapCompleted
     * assume the fragment is started.
     */
    ChatWebSocketClient socketIOClient;
    
    private GridView popupGridView;
    private ImageView popupImageView;
    private LinearLayout popupLayoutContainer;
    private LinearLayout popupLayoutButtonBox;
    
    /**
     * Time of the last message sound in whole seconds since the epoch; 0 means no sound yet.
     */
    private long lastMessageSoundTime = 0;
    private TakePhoto takePhoto;
    private ChatMessage lastMessage;
    private Bitmap bitmap;
    private File file;
    private Uri outputFileUri;
    
    /**
     * Codes shown in the emoticon popup; the chosen one is inserted into the input as plain text
     * by addEmoticon.
     */
    final String[] emoticonString = {":)", "-_-", "beer", ":P", ";(", "xD", "(y)", "coffee", ";)", ":(", "shoot", ":/", ":D", ":<", ":o", "8)"};
    
    /**
     * Built with the no-argument Handler constructor, so handleMessage runs on the thread that
     * created the fragment; each message's Bundle must hold user and message as JSON text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                Bundle bundle = message.getData();
                ChatMessage chatMessage = new ChatMessage(bundle);
                
                // A missing first name and the text undefined both become the localized guest
                // name.
                if(!chatMessage.getUser().has("first_name")){
                    chatMessage.getUser().put("first_name", context.getResources().getString(R.string.guest_first_name));
                }
                if(chatMessage.getUser().getString("first_name").equals("undefined")){
                    chatMessage.getUser().put("first_name", context.getResources().getString(R.string.guest_first_name));
                }
                // The text null stands in for a missing avatar so the row still gets an image
                // value.
                if(!chatMessage.getUser().has("avatar")){
                    chatMessage.getUser().put("avatar", "null");
                }
                
                // Play a sound for other users' messages, at most once every two seconds
                if(Integer.parseInt(chatMessage.getUser().getString("id")) != context.getPreferences().getInt("user_id", 0)){
                    // Times are whole seconds: after a sound at 100, a message at 102 is silent
                    // (100 < 100 is false) and one at 103 plays, so sounds are at least three
                    // seconds apart.
                    if(lastMessageSoundTime == 0 || lastMessageSoundTime < (System.currentTimeMillis()/1000 - 2)){
                        context.sound.play(Sound.SOUND_MESSAGE);
                        lastMessageSoundTime = System.currentTimeMillis()/1000;
                    }
                }
                
                addMessage(chatMessage);
            } catch (JSONException ex) {
                Log.e("Chat:", ex.toString());
            }
        }
    };
    
    /**
     * Lets code holding only the handler empty the list on the handler's thread.
     */
    Handler clearChat = new Handler() {
        @Override
        public void handleMessage(Message message) {
            clearChat();
        }
    };
    
    Handler showLoader = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The list stays hidden until hideLoader makes it visible again.
            listView.setVisibility(View.GONE);
            context.showProgressBar();
        }
    };
    
    Handler hideLoader = new Handler() {
        @Override
        public void handleMessage(Message message) {
            listView.setVisibility(View.VISIBLE);
            // Chat.super reaches the outer fragment's ListViewFragment.loadCompleted from inside
            // the anonymous Handler.
            Chat.super.loadCompleted();
        }
    };
    
    /**
     * Recycles every row bitmap before dropping the rows, freeing their memory; the rows must not
     * be drawn afterwards, which is why the list and adapter are cleared right after.
     */
    void clearChat(){
        for(ListViewObject item : list) {
            if(item.hasDescriptionImage()){
                item.getDescriptionImage().recycle();
            }
        }
        list.clear();
        // The adapter can still be null, as when onStart clears a list that has never been filled.
        if(null != adapter){
            adapter.clear();
            adapter.notifyDataSetInvalidated();
        }
    }
    
    /**
     * Turns a message into a list row; a missing key throws JSONException, which is logged and the
     * message is dropped.
     */
    private void addMessage(ChatMessage chatMessage){
        try {
            ListViewObject itemObject = new ListViewObject();
            itemObject.setCheckDescriptionImage(true);
            itemObject.setDescriptionImageSize(context.getAllowedPhotoSize());
            itemObject.setTitle(chatMessage.getUser().getString("first_name"));
            itemObject.setDescription(chatMessage.getMessage().getString("message_content"));
            itemObject.setImage(chatMessage.getUser().getString("avatar"));
            itemObject.setTime(Helper.friendlyTime(context, chatMessage.getMessage().getString("message_date"), true));
            itemObject.setID(chatMessage.getUser().getInt("id"));
            itemObject.setSingleLine(false);
            addItem(itemObject);
            // Refreshes the list after every single message, so new rows appear one by one.
            adapter.notifyDataSetChanged();
        } catch (JSONException ex) {
            Log.d("xxx Chat JSONException", ex.toString());
        }
    }
    
    private static class ChatMessage {
        JSONObject user;
        JSONObject message;
        
        public ChatMessage(JSONObject user, JSONObject message) {
            this.user = user;
            this.message = message;
        }
        
        /**
         * message is parsed before user: if message is bad both fields stay null, and if only user
         * is bad message is set and user stays null.
         */
        private ChatMessage(Bundle bundle) {
            try {
                this.message = new JSONObject(bundle.getString("message"));
                this.user = new JSONObject(bundle.getString("user"));
            } catch (JSONException ex) {
                Log.d("xxx ChatMessage", ex.toString());
            }
        }
        
        JSONObject getUser() {
            return user;
        }
        
        JSONObject getMessage() {
            return message;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on auto-scrolling, emoticons and link detection in the shared list fragment for
        // chat rows.
        autoscroll = true;
        allowEmoticons = true;
        allowLinkify = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rows left from a previous start are cleared and the loader shown before the new client
        // starts.
        clearChat();
        showLoader.sendEmptyMessage(0);
        notifyPhotoIntentRun(false);
        socketIOClient = new ChatWebSocketClient(this);
        // run is called directly, so it executes on the current thread rather than starting a new
        // one.
        socketIOClient.run();
    }
    
    @Override
    public void onStop(){
        super.onStop();
        if(null != socketIOClient){
            // The listener is removed before the socket is disconnected; each part is null-checked
            // because it may never have been set.
            if(null != socketIOClient.on){
                socketIOClient.on.off();
            }
            if(null != socketIOClient.socket){
                socketIOClient.socket.disconnect();
            }
            socketIOClient = null;
        }
    }
    
    private void prepareChatInput(){
        // The bar spans the full width at the bottom and is handed to the parent fragment via
        // setExtraView.
        chatInput = (RelativeLayout)View.inflate(getActivity(), R.layout.chat_input, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        chatInput.setLayoutParams(layoutParams);
        super.setExtraView(chatInput);
        
        chatInputEditText = (EditText)chatInput.findViewById(R.id.chat_input);
        chatInputEditText.clearFocus();
        chatInputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events count, so one Enter press sends once; sendMessage returns
                // false, so the key event is not consumed.
                if(event.getAction() != KeyEvent.ACTION_DOWN){
                    return false;
                }
                switch(event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_ENTER:
                        return sendMessage();
                    default:
                }
                return false;
            }
        });
        
        imageViewSend = (ImageView)chatInput.findViewById(R.id.chat_input_image_view);
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendMessage();
            }
        });
        
        imageViewEmoticon = (ImageView)chatInput.findViewById(R.id.chat_emoticon_image_view);
        imageViewEmoticon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEmoticonPopupWindow();
            }
        });
        
        imageViewCamera = (ImageView)chatInput.findViewById(R.id.chat_camera_image_view);
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap builds a new TakePhoto that replaces the last one; onActivityResult,
                // loadBitmapCompleted and onConfigurationChanged all use whichever is current.
                takePhoto = new TakePhoto(context, Chat.this);
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results arriving before any photo was started, are ignored.
        if(resultCode == android.app.Activity.RESULT_OK && null != takePhoto){
            takePhoto.onActivityResult(data);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent call builds view and listView, which are used below and returned at the end.
        super.onCreateView(inflater, container, savedInstanceState);
        containerChat = container;
        prepareChatInput();
        
        // Keep the list above the input bar once its height is known
        ViewTreeObserver vto = chatInput.getViewTreeObserver();
        // This listener fires on every layout pass, not just once, so the list's bottom margin
        // follows the bar's height whenever it changes, such as when the input grows to more
        // lines.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutHeigth = chatInput.getHeight();
                listViewLayoutParams.setMargins(0,0,0,layoutHeigth);
                listView.setLayoutParams(listViewLayoutParams);
            }
        });
        
        return view;
    }
    
    /**
     * Shows a full-window popup of emoticons with only a cancel button; any exception while
     * building it is caught, so the popup may simply not appear.
     */
    private void showEmoticonPopupWindow(){
        try {
            View layout = setPopupView(CHAT_POPUP_EMOTICON);
            
            popupGridView.setVisibility(View.VISIBLE);
            popupImageView.setVisibility(View.GONE);
            ImageEmoticonAdapter adapter = new ImageEmoticonAdapter(getActivity(), emoticonString);
            adapter.setParentFragment(this);
            popupGridView.setAdapter(adapter);
            
            popupButtonPositive.setVisibility(View.GONE);
            popupButtonNegative.setVisibility(View.VISIBLE);
            popupButtonNegative.setOnClickListener(new android.view.View.OnClickListener(){
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
            
            // The popup is focusable so it receives key events, which the back key handler below
            // depends on.
            popupWindow = new PopupWindow (layout, context.windowWidth, context.windowHeight, true);
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
            
            //Handle back button
            popupWindow.getContentView().setFocusableInTouchMode(true);
            // Without this listener the back key would not close the popup.
            popupWindow.getContentView().setOnKeyListener( new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }
    
    /**
     * Inflates a fresh popup layout on every call and rebinds the popup fields to it; tapping the
     * outer container dismisses the popup.
     */
    private View setPopupView(String tag){
        View popupView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_dialog, null, false);
        
        popupLayoutContainer = (LinearLayout)popupView.findViewById(R.id.popup_layout);
        popupLayoutContainer.setOnClickListener(new android.view.View.OnClickListener(){
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        
        popupLayoutButtonBox = (LinearLayout)popupView.findViewById(R.id.popup_button);
        popupImageView = (ImageView)popupView.findViewById(R.id.popup_imageview);
        popupGridView = (GridView)popupView.findViewById(R.id.popup_gridview);
        popupButtonPositive = (Button)popupView.findViewById(R.id.popup_button_positive);
        popupButtonNegative = (Button)popupView.findViewById(R.id.popup_button_negative);
        
        return popupView;
    }
    
    /**
     * Keeps one space around the emoticon: "hi" becomes "hi :) ", "hi " becomes "hi :) " and ""
     * becomes ":) ", and the cursor moves to the end.
     */
    void addEmoticon(String emoticon){
        String text = chatInputEditText.getText().toString();
        if(text.length() > 0){
            if(text.substring(text.length()-1).equals(" ")){
                chatInputEditText.setText(text+emoticon+" ");
            } else {
                chatInputEditText.setText(text+" "+emoticon+" ");
            }
        } else {
            chatInputEditText.setText(text+emoticon+" ");
        }
        text = chatInputEditText.getText().toString();
        chatInputEditText.setSelection(text.length());
    }
    
    boolean sendMessage(){
        // While the client is blocked the text stays in the field and only a toast is shown.
        if(socketIOClient.isBlocked){
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_chat_wait_strange), Toast.LENGTH_SHORT).show();
        } else {
            socketIOClient.sendMessage(chatInputEditText.getText().toString());
            chatInputEditText.setText(null, TextView.BufferType.NORMAL);
        }
        // Always false, so the Enter key event is not consumed.
        return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open popups are reopened after a rotation so that they are rebuilt with the new window
        // size.
        context.reloadConfiguration();
        if(null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            showEmoticonPopupWindow();
        }
        if(null != takePhoto && null != takePhoto.popupWindowAvatar && takePhoto.popupWindowAvatar.isShowing()) {
            takePhoto.popupWindowAvatar.dismiss();
            takePhoto.showPhotoPopup();
        }
    }
    
    /**
     * Does nothing until a TakePhoto exists, as on the first onStart.
     */
    void notifyPhotoIntentRun(boolean isActive){
        if(null != takePhoto){
            takePhoto.isActive = isActive;
        }
    }

    /**
     * The photo is resized, the photo popup is closed, and the bitmap is encoded as a string and
     * sent through the same sendMessage as typed text.
     */
    @Override
    public void loadBitmapCompleted(Bitmap bitmap) {
        Bitmap resizedBitmap = Helper.resizeBitmap(bitmap, 480);
        takePhoto.popupWindowAvatar.dismiss();
        String image = Helper.bitmapToString(resizedBitmap);
        socketIOClient.sendMessage(image);
    }
}
