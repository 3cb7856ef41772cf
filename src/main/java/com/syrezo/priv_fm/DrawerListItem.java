/*
 * Holds one drawer entry: a fixed tag, a display title, a drawable id, a notification count, a
 * submenu level and an optional bundle. The constructor maps a known tag to a drawable name and
 * resolves it to a resource id. It loads the title from the string resource named "drawer_" plus
 * the tag, so tag "search" gives icon ic_action_search and string drawer_search. An unknown tag
 * returns early, leaving title null and image 0 for the setters to fill.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;

public class DrawerListItem {
	
	private final String tag;
	private Bundle bundle;
	private String title;
	private int image = 0;
	private int notificationNum = 0;
	private int level = 0; // when > 0, display the drawer item with the style of submenu
	
	DrawerListItem(MainActivity context, String drawerListItemTag){
		
		tag = drawerListItemTag;
		
		String mImageStringName = null;
		
		if(tag.equals("userPanel")){
			mImageStringName = "ic_action_user";
        } else if(tag.equals("chatRandom")){
        	mImageStringName = "ic_action_locate";
        } else if(tag.equals("conversation")){
        	mImageStringName = "ic_action_chat";
        } else if(tag.equals("userBrowser")){
        	mImageStringName = "ic_action_user";
        } else if(tag.equals("notification")){
        	mImageStringName = "ic_action_make_available_offline";
        } else if(tag.equals("listViewTabFavorite")){
        	mImageStringName = "ic_action_star";
        } else if(tag.equals("listViewTabFriend")){
        	mImageStringName = "ic_action_group";
        } else if(tag.equals("search")){
        	mImageStringName = "ic_action_search";
        } else if(tag.equals("setting")){
        	mImageStringName = "ic_action_settings";
        } else
			// This drawer list item is not valid.
			return;

        // getIdentifier returns 0 when no drawable of that name exists in the package.
        image = context.getResources().getIdentifier(mImageStringName, "drawable",  context.getPackageName());
		title = context.getResources().getString(Helper.getResourceIdByString("drawer_" + tag, R.string.class));
	}
	
	// setter
	void setTitle(String mtitle){
		title = mtitle;
	}
	
	// getter
	int getImage(){
		return image;
	}
	
	int getLevel(){
		return level;
	}
	
	String getTitle(){
		return title;
	}
	
	/**
	 * Returns a boxed Integer; DrawerListAdapter compares it to 0 with !=, which unboxes it.
	 */
	Integer getNotificationNum(){
		return notificationNum;
	}
	
	Bundle getBundle(){
		return bundle;
	}
	
	void setNotificatioNum(int number){
		notificationNum = number;
	}
	
	void setLevel(int setLevel){
		level = setLevel;
	}
	
	void setImage(int newImage){
		image = newImage;
	}
	
	void setBundle(Bundle setBundle){
		bundle = setBundle;
	}
	
	String getTag(){
		return tag;
	}
}
