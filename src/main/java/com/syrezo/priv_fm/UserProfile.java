/*
 * Shows a user profile built from a JSON string passed in the fragment arguments, and adapts the
 * buttons depending on whether the profile's id matches the user id stored in the activity's
 * preferences. onCreateView must run first: it sets the activity reference, colors and views,
 * parses the user and puts guest_id into map, which every later request reads. Slow work runs on
 * plain threads: the medium avatar download, and POSTs through API.request for friendship,
 * favorite and ban. Each thread then posts a Runnable to handler, which updates the views. Tapping
 * the avatar opens a full-screen popup that loads the large avatar through a Picasso Target.
 */
package com.syrezo.priv_fm;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Fragment {
	/**
	 * Flags read from the user JSON; friendButtonNumber records which button (1 or 2) sent the
	 * last friendship request, and friendButtonColorNumber records the friendButton color chosen
	 * in prepareButtonFriend (1 green, 2 red).
	 */
	Integer typeRelation,friendRequest,guestId,isFavorite,isBan,bannedMe,friendButtonNumber=0,friendButtonColorNumber=0;
	Button chatButton,friendButton,friendButton2;
	RelativeLayout layoutContent;
	ImageView imgFavorite,imgBan;
	ImageView imgAvatar;
	MainActivity context;
	UserObject userObject;
	JSONObject user;

	/**
	 * Bound to the looper of the thread that creates the fragment, so the worker threads below
	 * post their view updates through it.
	 */
	Handler handler = new Handler();
	/**
	 * Body of every API POST; holds only guest_id, added in onCreateView.
	 */
	Map<String, String> map = new HashMap<String, String>();
	Bundle bundle = new Bundle();
	Bitmap avatar;
	/**
	 * Kept so showBigAvatar can be reopened later from setView and onConfigurationChanged.
	 */
	ViewGroup mContainer;

	//Big picture
	private PopupWindow popupWindow;
	private ImageView bigAvatar;
	private ProgressBar progressBarPopup;
	//colors
	private int colorGreen,colorRed;

	/**
	 * Runs once the avatar bitmap is ready, whether default or downloaded; other profiles get
	 * friendship and favorite/ban controls, and the own profile gets setting buttons.
	 */
	final Runnable setView = new Runnable() {
		public void run() {
			friendButton.setVisibility(View.VISIBLE);
			chatButton.setVisibility(View.VISIBLE);
			imgAvatar.setImageBitmap(avatar);
			imgAvatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showBigAvatar(mContainer);	      
		   		}
			});
			imgAvatar.setVisibility(View.VISIBLE);
			// A missing preference gives 0.
			Integer myId = context.getPreferences().getInt("user_id", 0);
			if (guestId.intValue() != myId.intValue()){
				prepareButtonFriend(typeRelation,friendRequest);
				prepareTopBox();
			} else {
				// prepareSettingButton calls getResources, which needs the fragment to be
				// attached.
				if (isAdded()){prepareSettingButton();}
			}
		}
	};

	/**
	 * Runs after a friendship POST returns: refreshes the notification count and marks the pressed
	 * button with the done icon. friendButton keeps the color prepareButtonFriend gave it, and
	 * friendButton2 is always red. Nothing re-enables the buttons, so the fragment is refreshed
	 * through refreshFragment.
	 */
	final Runnable sendAPI = new Runnable() {
		public void run() {
			context.new NotificationCountTask().execute();
			Drawable img = context.getResources().getDrawable( R.drawable.ic_action_done);
			if (friendButtonNumber == 1){
				if (friendButtonColorNumber == 1){
					friendButton.setBackgroundColor(colorGreen);
				} else {
					friendButton.setBackgroundColor(colorRed);
				}
				friendButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			} else {
				friendButton2.setBackgroundColor(colorRed);
				friendButton2.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			}
			context.refreshFragment("userPanel");
		}
	};


	/**
	 * isFavorite was already flipped by the worker thread, so prepareTopBox redraws the star and
	 * reinstalls the listeners, and the toast reports the new state.
	 */
	final Runnable sendFavorite = new Runnable() {
		public void run() {
			prepareTopBox();
			imgFavorite.setEnabled(true);
			if (isFavorite == 1){
				Toast.makeText(context,context.getResources().getString(R.string.toast_user_like_yes), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context,context.getResources().getString(R.string.toast_user_like_no), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Same pattern as sendFavorite, for the ban flag.
	 */
	final Runnable sendBan = new Runnable() {
		public void run() {
			prepareTopBox();
			imgBan.setEnabled(true);
			if (isBan == 1){
				Toast.makeText(getActivity(),context.getResources().getString(R.string.toast_user_banned_yes), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),context.getResources().getString(R.string.toast_user_banned_no), Toast.LENGTH_SHORT).show();
			}
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContainer = container;
    	context = (MainActivity) getActivity();
    	// The color resources are read as strings, so they must be in a form Color.parseColor
    	// accepts, or it throws IllegalArgumentException.
    	colorRed = Color.parseColor(context.getResources().getString(R.color.red));
    	colorGreen = Color.parseColor(context.getResources().getString(R.color.green));
    	//Set Layout
		View view = inflater.inflate(R.layout.user_profile, null );
		layoutContent = (RelativeLayout) view.findViewById(R.id.layout_userprofile_content);
		imgAvatar = (ImageView) view.findViewById(R.id.avatar);
		imgBan = (ImageView) view.findViewById(R.id.imageViewUserProfileBan);
		imgFavorite = (ImageView) view.findViewById(R.id.imageViewUserProfileFavorite);
		friendButton = (Button) view.findViewById(R.id.button_friend);
		friendButton2 = (Button) view.findViewById(R.id.button_friend2);
		chatButton = (Button) view.findViewById(R.id.button_chat);

		// The arguments must carry "user_json"; a missing key below throws JSONException, which is
		// only logged, so map stays without guest_id and setView is never posted.
		bundle = getArguments();
		loadData(bundle);
		try{
			typeRelation = user.getInt("user_is_friend");
			friendRequest = user.getInt("user_friend_request");
			isFavorite = user.getInt("user_is_favorite");
			isBan = user.getInt("user_is_banned");
			bannedMe = user.getInt("user_banned_me");
			guestId = user.getInt("user_id");
			userObject = new UserObject(user);
			// An avatar value of "null" or an empty string means no picture: the bundled default
			// is used and setView is posted directly, without the download thread.
			if (userObject.getAvatarMedium().equals("null") || userObject.getAvatarMedium().isEmpty()) {
				avatar = BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar);
				handler.post(setView);
			} else {
				trySetAvatar(userObject.getAvatarMedium());
			}
			map.put("guest_id",guestId.toString());
		} catch (JSONException e) {Log.d("xxx UserProfile JSONException",e.toString());}


		// Opens the chat with the profile's id, name and small avatar; on the own profile,
		// prepareSettingButton later replaces this listener.
		OnClickListener listenerButtonChat = new OnClickListener(){
			@Override
			public void onClick(View view) {
				Bundle chatBundle = new Bundle();
				chatBundle.putInt("guest_id",guestId);
				chatBundle.putString("guest_first_name",userObject.getName());
				chatBundle.putString("guest_avatar",userObject.getAvatarSmall());
				context.runFragment(new ChatConversation(),"chatConversation",chatBundle);
		    }
		};
		chatButton.setOnClickListener(listenerButtonChat);

		return view;
	}


	/**
	 * Picasso's get() blocks, so the download runs on its own thread. For the own profile, "#"
	 * plus the current time is appended so each request uses a different URL, and skipMemoryCache
	 * keeps the bitmap from being served or stored in memory.
	 */
	private void trySetAvatar(final String avatarMedium){
	    Thread threadTrySetAvatar = new Thread() {
	        public void run() {
	    		try {
	    			if (context.getPreferences().getInt("user_id", 0) == guestId) {
	    				avatar = Picasso.with(context).load(avatarMedium + "#" + Long.toString(System.currentTimeMillis())).skipMemoryCache().get();
	    			} else {
	    				avatar = Picasso.with(context).load(avatarMedium).skipMemoryCache().get();
	    			}
	    		} catch (Exception e) {
	    			// getResources needs an attached fragment. If it is detached, avatar stays
	    			// null, and setView is still posted.
	    			if (isAdded()){
	    				avatar = BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar);
	    			}
	    		}
	    		handler.post(setView);
	        }
	    };
	    threadTrySetAvatar.start();
	}

	/**
	 * On a parse error user keeps its earlier value, which is null on first creation.
	 */
	private void loadData(Bundle bundle){
		try {
			user = new JSONObject(bundle.getString("user_json"));
		} catch (JSONException e) {Log.d("xxx UserProfile loadData",e.toString());}
	}

	/**
	 * Picks the label, color and action from typeFriend. With -1 the button invites; with 0 it
	 * accepts when friendRequest equals guestId and otherwise cancels; with 1 it deletes. Any
	 * other value leaves the button as inflated, with a listener that only disables both buttons.
	 */
	private void prepareButtonFriend(final Integer typeFriend,final Integer friendRequest){
		if (typeFriend == -1) {
			friendButton.setText(R.string.btn_friend_button_invite_friend);
			friendButton.setBackgroundColor(colorGreen);
			friendButtonColorNumber = 1;
		} else if (typeFriend == 0) {
			if (friendRequest.intValue() == guestId.intValue()) {
				friendButton.setText(R.string.btn_friend_button_accept);
        		// A LinearLayout.LayoutParams with width 0 and weight 0.30; one instance is shared
        		// by chat, accept and reject, so the three buttons split the row evenly.
        		ViewGroup.LayoutParams buttonParams = new LayoutParams(0,  LayoutParams.MATCH_PARENT, 0.30f);
				friendButton.setLayoutParams(buttonParams);
				friendButton.setBackgroundColor(colorGreen);
				friendButtonColorNumber = 1;
       			chatButton.setLayoutParams(buttonParams);
       			friendButton2.setLayoutParams(buttonParams);
       			friendButton2.setVisibility(View.VISIBLE);
				friendButton2.setBackgroundColor(colorRed);
				friendButton2.setText(R.string.btn_friend_button_reject);
			} else {
				friendButton.setText(R.string.btn_friend_button_cancel_invite);
				friendButton.setBackgroundColor(colorRed);
				friendButtonColorNumber = 2;
			}
		} else if (typeFriend == 1) {
			friendButton.setText(R.string.btn_friend_button_delete);
			friendButton.setBackgroundColor(colorRed);
			friendButtonColorNumber = 2;
		}
		OnClickListener listenerButtonFriend = new OnClickListener() {
			@Override
			public void onClick(View view) {
				friendButton.setEnabled(false);
				friendButton2.setEnabled(false);
				// Every action here reports button 1; only the reject button below reports 2.
				switch (typeFriend) {
				case -1:
					friendshipRequest("friendship/invite",1);
					break;
				case 0:
					if (friendRequest.intValue() == guestId.intValue()) {
						friendshipRequest("friendship/accept",1);
					} else {
						friendshipRequest("friendship/remove",1);
					}
					break;
				case 1:
					friendshipRequest("friendship/remove",1);
					break;
				default:
					break;
				}
			}
		};
		friendButton.setOnClickListener(listenerButtonFriend);

		// The reject button exists only for an incoming request and always sends
		// friendship/remove.
		if (typeFriend == 0 && friendRequest.intValue() == guestId.intValue()){
			OnClickListener listenerButtonFriend2 = new OnClickListener() {
				@Override
				public void onClick(View view) {
					friendButton.setEnabled(false);
					friendButton2.setEnabled(false);
					friendshipRequest("friendship/remove",2);
					}
			};
			friendButton2.setOnClickListener(listenerButtonFriend2);
		}
	}

	/**
	 * friendButtonNumber is set after the POST and before the post to handler, so sendAPI reads
	 * the button that was pressed; the result of API.request is not checked.
	 */
	private void friendshipRequest(final String path,final int buttonNumber) {
	    Thread requestThread = new Thread() {
	        public void run() {
				API.request(context,path,"POST",map);
				friendButtonNumber = buttonNumber;
		        handler.post(sendAPI);
	        }
	    };
	    requestThread.start();
	}

    /**
     * super is not called, so nothing is saved for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No state is saved
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        context.reloadConfiguration();
    	// A visible popup is dismissed and rebuilt, so its size is read again from
    	// context.windowWidth and windowHeight.
    	if (popupWindow !=null){
            if (popupWindow.isShowing()) {
            	popupWindow.dismiss();
            	showBigAvatar(mContainer);
            }
    	}
    }

	/**
	 * On the own profile, both buttons open the Setting fragment; only their labels and icons
	 * differ.
	 */
	private void prepareSettingButton(){
		chatButton.setEnabled(true);
		friendButton.setEnabled(true);
		Drawable img = getResources().getDrawable( R.drawable.ic_action_settings);
		chatButton.setText(R.string.btn_setting);
		chatButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		img = getResources().getDrawable( R.drawable.ic_action_camera);
		friendButton.setText(R.string.btn_change_avatar);
		friendButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		OnClickListener listenerChatButton = new OnClickListener(){
		@Override
		public void onClick(View view) {
				context.runFragment(new Setting(),"setting",null);
			}
		};
		chatButton.setOnClickListener(listenerChatButton);

		OnClickListener listenerFriendButton = new OnClickListener(){
		@Override
		public void onClick(View view) {
				context.runFragment(new Setting(),"setting",null);
			}
		};
		friendButton.setOnClickListener(listenerFriendButton);
	}

	/**
	 * Each icon follows its flag. A tap disables the icon, POSTs add or remove on a thread
	 * depending on the current flag, flips the flag without checking the response, then posts the
	 * matching Runnable, which re-enables the icon.
	 */
	private void prepareTopBox(){
		if (isFavorite == 1){
			imgFavorite.setImageResource(R.drawable.ic_action_star);
		} else {
			imgFavorite.setImageResource(R.drawable.ic_action_star_empty);
		}
		if (isBan == 1){
			imgBan.setImageResource(R.drawable.ic_action_ban);
		} else {
			imgBan.setImageResource(R.drawable.ic_action_ban_not);
		}
		OnClickListener listenerFavorite = new OnClickListener() {
			@Override
			public void onClick(View view) {
				imgFavorite.setEnabled(false);
			    Thread requestThread = new Thread() {
			        public void run() {
						if (isFavorite == 0){
							API.request(context,"favorite/add","POST",map);
							isFavorite = 1;
						} else {
							API.request(context,"favorite/remove","POST",map);
							isFavorite = 0;
						}
				        handler.post(sendFavorite);
			        }
			    };
			    requestThread.start();
			}
		};
		imgFavorite.setOnClickListener(listenerFavorite);

		OnClickListener listenerBan = new OnClickListener() {
			@Override
			public void onClick(View view) {
				imgBan.setEnabled(false);
			    Thread requestThread = new Thread() {
			        public void run() {
						if (isBan == 0) {
							API.request(context,"ban/add","POST",map);
							isBan = 1;
						} else {
							API.request(context,"ban/remove","POST",map);
							isBan = 0;
						}
				        handler.post(sendBan);
			        }
			    };
			    requestThread.start();
			}
		};
		imgBan.setOnClickListener(listenerBan);
	}

	/**
	 * Loads asynchronously into target; the own profile gets the same time suffix used by
	 * trySetAvatar.
	 */
	private void loadBitmap(){
		if (context.getPreferences().getInt("user_id", 0) == guestId) {
			Picasso.with(context).load(userObject.getAvatarLarge() + "#" + Long.toString(System.currentTimeMillis())).skipMemoryCache().into(target);
		} else {
			Picasso.with(context).load(userObject.getAvatarLarge()).skipMemoryCache().into(target);
		}
	}

	/**
	 * Held in a field so it stays reachable while Picasso loads into it. Only a successful load
	 * changes the view, so on failure the progress bar keeps showing.
	 */
	private Target target = new Target() {
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
		public void onBitmapFailed(Drawable errorDrawable) {
		}

		public void onBitmapFailed() {
		}

		public void onBitmapLoaded(Bitmap bitmap,Picasso.LoadedFrom from) {
			progressBarPopup.setVisibility(View.GONE);
			bigAvatar.setVisibility(View.VISIBLE);
			bigAvatar.setImageBitmap(bitmap);
		}
	};

	@SuppressWarnings("deprecation")
	private void showBigAvatar(ViewGroup container) {
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_big_image, container, false); 
			final LinearLayout popupLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_popup_avatar_large);
			bigAvatar = (ImageView) layout.findViewById(R.id.imageview_big_image);
			progressBarPopup = (ProgressBar) layout.findViewById(R.id.progressbar_userpanel_poopup);
			progressBarPopup.animate();
			// Runs before the popup is shown; the fields it fills are already set, so an immediate
			// callback still works.
			loadBitmap();
			popupWindow = new PopupWindow(layout, context.windowWidth, context.windowHeight, true);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
			// The content view must take focus to receive the back key through the listener below.
			popupWindow.getContentView().setFocusableInTouchMode(true);
			popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						popupWindow.dismiss();
						result = true;
					}
					return result;
			    }
			});
			bigAvatar.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		   	       popupWindow.dismiss();
		      }
		    });
			popupLayout.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v) {
			   	       popupWindow.dismiss();
			      }
			    });
		} catch (Exception e) {Log.d("xxx UserProfile showBigAvatar",e.toString());}
	}

}
