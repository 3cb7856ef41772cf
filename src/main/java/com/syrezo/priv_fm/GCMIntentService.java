/*
 * Handles each incoming GCM intent. For a plain message with non-empty extras it builds and posts
 * one notification, then releases the wakelock through GCMBroadcastReceiver.completeWakefulIntent.
 * The notification's PendingIntent reopens MainActivity with a "fragment" extra and guest details
 * chosen by notification_type. Its large icon is the sender's avatar loaded through Picasso, or a
 * default drawable, scaled to the platform's large-icon size. A JSONException or IOException is
 * logged and no notification is shown.
 */
package com.syrezo.priv_fm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class designed to handle incoming GCM messages
 * 
 */

public class GCMIntentService extends IntentService {
    /**
     * Every notification uses this same id, so a new one replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;        
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only regular messages that carry a payload produce a notification.
        if (!extras.isEmpty()  && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
            !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            sendNotification(extras);
        }
        // Releases the wakelock taken when the broadcast receiver started this service.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /*
     * build and show the notification that opens MainActivity on the matching fragment
     */
    private void sendNotification(Bundle extras) {
    	try{
    		
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

	    	Intent intent = new Intent(this, MainActivity.class);
	    	// NEW_TASK is required to start an activity from a service, and CLEAR_TOP brings an
	    	// existing MainActivity forward instead of stacking another.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	

        // A missing type, or the literal string "null" sent as the type, shows nothing.
        if(extras.containsKey("notification_type") && !extras.getString("notification_type").equals("null") ){
        	
            // A non-numeric type throws NumberFormatException, which is not one of the exceptions
            // caught below.
            int notification_type = Integer.parseInt(extras.getString("notification_type"));
            // notification_from is parsed for every type, including 4 and 99, so it must be valid
            // JSON containing user_avatar_url_small.
            JSONObject notification_from = new JSONObject(extras.getString("notification_from"));
            String message = null;
            
            // define which fragment the notification opens
            switch(notification_type){
            // chat
            case 1:
            	// Types 2, 3 and 5 all open the sender's user panel; a type not listed here adds
            	// no fragment extra.
            	intent.putExtra("fragment","chatConversation");
                intent.putExtra("guest_id", Integer.parseInt(notification_from.getString("user_id")));
                intent.putExtra("guest_first_name", notification_from.getString("user_first_name"));
                intent.putExtra("guest_avatar", notification_from.getString("user_avatar_url_small"));
            	break;
            case 2:
            case 3:
            	intent.putExtra("fragment","userPanel");
            	intent.putExtra("guest_id", Integer.parseInt(notification_from.getString("user_id")));
            	break;
            case 4: //new notification
            	intent.putExtra("fragment","notification");
            	break;
            case 5:
            	intent.putExtra("fragment","userPanel");
            	intent.putExtra("guest_id", Integer.parseInt(notification_from.getString("user_id")));
            	break;
            case 99: // custom fragment and message
            	intent.putExtra("fragment", extras.getString("notification_fragment"));
            	message = extras.getString("notification_message");
            	break;
            }
        	
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with this notification's.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                
                Bitmap bitmap;
                
                // Picasso's get loads synchronously, which is allowed here because onHandleIntent
                // runs on a worker thread, and it throws IOException on failure.
                if(notification_from.getString("user_avatar_url_small").equals("null")){
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
                }else{
                    bitmap = Picasso.with(this).load(notification_from.getString("user_avatar_url_small")).get();
                }
                
                // custom messages keep their own text,
                // other notifications get a generated title
                if(notification_type == 4){
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
					message = Notification.getNotificationTitle(this,notification_type);
				}else if(notification_type != 99){
					// For type 1 from a sender named "Ann", the text becomes "Ann " followed by
					// Notification.getNotificationTitle for type 1.
					message = notification_from.getString("user_first_name") + " " + Notification.getNotificationTitle(this,notification_type);
				}
                
                // resize bitmap
                // check we use HEIGHT or WIDTH
                int mBitmapHeight = (int)getResources().getDimension(android.R.dimen.notification_large_icon_height);
                // getDimension returns pixels as a float, which the cast truncates. The smaller
                // side is used, so 64 by 48 gives 48.
                int mBitmapWidth = (int)getResources().getDimension(android.R.dimen.notification_large_icon_width);

                int mBitmapSize;
                
                if(mBitmapHeight <= mBitmapWidth){
                    mBitmapSize = mBitmapHeight;
                }else{
                    mBitmapSize = mBitmapWidth;
                }

                bitmap = Helper.resizeBitmapMin(bitmap, mBitmapSize);

                // The same message fills the collapsed text and the expanded BigTextStyle, and
                // auto-cancel removes the notification once it is tapped.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_home)
                .setLargeIcon(bitmap)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setLights(Color.BLUE,500,500)
                .setSound(alarmSound);

                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }



    	} catch (JSONException e){
    	Log.d("GCM JSONException",e.toString());
    	} catch (IOException e){
    	    Log.d("GCM IOException",e.toString());
    	}
    }
    
}
