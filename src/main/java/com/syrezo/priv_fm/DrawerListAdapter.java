/*
 * Feeds the navigation drawer list from a map keyed by row position, inflating one row per call
 * with its title, icon and optional notification count. Items whose level is above zero get a
 * close button and a darker submenu style. Clicking that close button passes the map without that
 * row's entry, built by Helper.removeValueFromHashMap, to the activity's refreshDrawerListMap. The
 * keys must run from 0 to size minus 1, since getCount uses the map size and every lookup uses the
 * position as key.
 */
package com.syrezo.priv_fm;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

public class DrawerListAdapter extends BaseAdapter {

	private final MainActivity context;
	private final Map<Integer, DrawerListItem> mDrawerListMap;
	
    DrawerListAdapter(MainActivity activity, Map<Integer, DrawerListItem> drawerListMap){
    	context = activity;
    	mDrawerListMap = drawerListMap;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

	    // A new row is inflated on every call and convertView is never reused, so visibility set
	    // for one row never carries over to another.
	    View rowView = context.getLayoutInflater().inflate(R.layout.drawer_item, null);
	    final TextView title = (TextView) rowView.findViewById(R.id.title_drawer);
	    TextView numberNotification = (TextView) rowView.findViewById(R.id.trxtview_number_notification);
	    ImageView icon = (ImageView) rowView.findViewById(R.id.icon_drawer);
	    ImageView closeConversation = (ImageView) rowView.findViewById(R.id.imageview_drawer_close_conversation);
	    
	    if(mDrawerListMap.get(position).getLevel() > 0 ){
	    	closeConversation.setVisibility(View.VISIBLE);
	    	closeConversation.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			// position is final and captured here, so the click removes whatever entry
	    			// held that key when this row was drawn.
	    			Map<Integer, DrawerListItem> tmpDrawerListMap = Helper.removeValueFromHashMap(mDrawerListMap, position);
	    			context.refreshDrawerListMap(tmpDrawerListMap);
	    		}
	    	});
	    }
	    
	    title.setText(mDrawerListMap.get(position).getTitle());
	    
	    
	    icon.setImageResource(mDrawerListMap.get(position).getImage());
	    // A count of zero leaves the counter as the layout defines it; a count of 3 shows the text
	    // "3".
	    if(mDrawerListMap.get(position).getNotificationNum() != 0){
	    	numberNotification.setText(Integer.toString(mDrawerListMap.get(position).getNotificationNum()));
	    	numberNotification.setVisibility(View.VISIBLE);
	    }
	    
	    if(mDrawerListMap.get(position).getLevel() > 0 ){
	    	rowView.setBackgroundColor(Color.parseColor("#222222"));

	    	rowView.setPadding(0,6,6,0);
	    	title.setTextSize(16);
	    }
	    
	    return rowView;
	}
	
	public int getCount(){
		return mDrawerListMap.size();
	}

	public Object getItem(int position) {
		return mDrawerListMap.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, matching the map key.
		return position;
	}
	
}
