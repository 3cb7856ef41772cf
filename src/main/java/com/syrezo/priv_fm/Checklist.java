/*
 * Shows a three-step setup checklist and moves on once the profile data and the avatar are both
 * present. Each time the view is created, the fragment resumes or an avatar upload finishes,
 * setDefaultValues asks the activity which steps are done. It then colours the step circles green,
 * red or orange and updates the finish button's step count, and when both steps are done it clears
 * the back stack and opens the next screen. Tapping the avatar row opens a TakePhoto picker whose
 * result comes back through onActivityResult. loadBitmapCompleted uploads the image on a worker
 * thread and hands the parsed reply to the send runnable through the handler.
 */
package com.syrezo.priv_fm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Checklist extends Fragment implements TakePhotoInterface{
    private MainActivity context;
    private Handler handler = new Handler();
    /**
     * Count of finished steps, shown on the button as "(step/3)"; the create step always counts as
     * done, so the count starts at 1.
     */
    private Integer step = 1;
    private boolean dataComplete;
    private boolean avatarAdded;

    private ImageView imageviewData;
    private ImageView imageviewAvatar;
    private ImageView imageviewCreate;
    private Button buttonFinish;

    private LinearLayout linearlayoutData;
    private LinearLayout linearlayoutAvatar;


    private JSONObject avatarResponse;
    private TakePhoto takePhoto;

    /**
     * Set once the avatar row is tapped; onConfigurationChanged only touches the photo popup after
     * that.
     */
    private Boolean isTakePhotoActive	= false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = (MainActivity)getActivity();
        context.hideProgressBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle)
    {
        super.onCreateView(inflater, container, bundle);

        View view = inflater.inflate(R.layout.checklist, null);



        imageviewData  		= (ImageView)view.findViewById(R.id.checkList_imageview_data);
        imageviewAvatar 	= (ImageView)view.findViewById(R.id.checkList_imageview_avatar);
        imageviewCreate  	= (ImageView)view.findViewById(R.id.checkList_imageview_create);
        buttonFinish		= (Button)view.findViewById(R.id.checklist_button_finish);

        // Runs before onResume has set dataComplete, so it shows the false-branch text with step 1
        // until setDefaultValues sets the text again.
        setButtonText();

        linearlayoutData 	= (LinearLayout)view.findViewById(R.id.checkList_linearlayout_data);
        linearlayoutAvatar 	= (LinearLayout)view.findViewById(R.id.checkList_linearlayout_avatar);

        // Step 0 is the create circle, which is always drawn green.
        setComplete(0);

        // prepareListeners leaves the finish button disabled; setDefaultValues, which runs
        // afterwards from onViewCreated, enables it only when the profile data is complete.
        prepareListeners();

        return view;
    }
    private void setButtonText()
    {
        String s;
        // The wording depends only on dataComplete and the count comes from step; for example,
        // data done and avatar missing gives "(2/3)".
        if( dataComplete == true )
            s = getResources().getString(R.string.checklist_button_finish_skip);
        else
            s = getResources().getString(R.string.checklist_button_finish_finish);

        buttonFinish.setText(s+" ("+Integer.toString(step)+"/3)");
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes both flags from the activity before recomputing, so changes made on other
        // screens are picked up.
        avatarAdded = context.isAvatarAdded();
        dataComplete = context.isUserDataCompleted();
            setDefaultValues();

    }
    private void setDefaultValues()
    {
            // step is recomputed from 1 on each call, so repeated calls do not keep adding to it.
            step = 1;
            if( context.isUserDataCompleted() == true )
            {
                dataComplete = true;
                setComplete(1);
                // Each finished step raises the count and rewrites the button text, so with both
                // steps done the label ends at "(3/3)".
                step++;
                setButtonText();
                buttonFinish.setEnabled(true);

                // setBackground exists only from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable; the same split recurs below.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    buttonFinish.setBackgroundDrawable(getResources().getDrawable(R.drawable.mybutton_green));
                else
                    buttonFinish.setBackground(getResources().getDrawable(R.drawable.mybutton_green));
            } else
                setIncomplete(1);

            if( context.isAvatarAdded() == true )
            {
                step++;
                setButtonText();
                setComplete(2);
                avatarAdded = true;
            } else
                setIncomplete(2);

            // With both flags true the checklist ends: the back stack is cleared, and the next
            // screen depends on the activity's last fragment tag, userBrowser after join and
            // conversation otherwise.
            if( avatarAdded == true && dataComplete == true )
            {
                context.clearBackStack();
                if( context.lastFragmentTag.equals("join") )
                    context.runFragmentByTag("userBrowser", Bundle.EMPTY);
                else
                    context.runFragmentByTag("conversation", Bundle.EMPTY);
            }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setDefaultValues();
    }
    /**
     * Marks step 0 (create), 1 (data) or 2 (avatar) as done with a green circle and 12 px padding;
     * steps 1 and 2 also get the done icon, and any other value only loads the drawable.
     */
    private void setComplete(int step)
    {
        LayerDrawable shapeDrawable;
        GradientDrawable shape;
        // Each call loads the circle_shape layer drawable from resources and recolours its solid
        // layer before use.
        shapeDrawable = (LayerDrawable)context.getResources().getDrawable(R.drawable.circle_shape);
        shape = (GradientDrawable) shapeDrawable.findDrawableByLayerId(R.id.circle_shape_solid);
        shape.setColor(Color.parseColor(context.getResources().getString(R.color.green)));

        switch( step )
        {
            case 0:
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    imageviewCreate.setBackgroundDrawable(shapeDrawable);
                else
                    imageviewCreate.setBackground(shapeDrawable);

                imageviewCreate.setPadding(12, 12, 12, 12);
                shapeDrawable.mutate();

                break;
            case 1:
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    imageviewData.setBackgroundDrawable(shapeDrawable);
                else
                    imageviewData.setBackground(shapeDrawable);


                imageviewData.setPadding(12, 12, 12, 12);
                shapeDrawable.mutate();
                imageviewData.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_done));

                break;
            case 2:
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    imageviewAvatar.setBackgroundDrawable(shapeDrawable);
                else
                    imageviewAvatar.setBackground(shapeDrawable);

                imageviewAvatar.setPadding(12, 12, 12, 12);
                shapeDrawable.mutate();
                imageviewAvatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_done));

                break;
        }
    }
    /**
     * Marks step 1 with a red circle or step 2 with an orange one and leaves the icon unchanged;
     * any other step value changes nothing.
     */
    private void setIncomplete(int step)
    {
        GradientDrawable shape;
        LayerDrawable shapeDrawable;
        shapeDrawable = (LayerDrawable)context.getResources().getDrawable(R.drawable.circle_shape);
        shape = (GradientDrawable) shapeDrawable.findDrawableByLayerId(R.id.circle_shape_solid);

        switch( step )
        {
            case 1:
                shape.setColor(Color.parseColor(context.getResources().getString(R.color.red)));
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    imageviewData.setBackgroundDrawable(shapeDrawable);
                else
                    imageviewData.setBackground(shapeDrawable);

                shapeDrawable.mutate();
                imageviewData.setPadding(12, 12, 12, 12);
                break;
            case 2:
                shape.setColor(Color.parseColor(context.getResources().getString(R.color.orange)));

                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    imageviewAvatar.setBackgroundDrawable(shapeDrawable);
                else
                    imageviewAvatar.setBackground(shapeDrawable);

                shapeDrawable.mutate();
                imageviewAvatar.setPadding(12, 12, 12, 12);
                break;
        }
    }
    /**
     * Wires the avatar row to the photo picker, the data row to the userSetting screen and the
     * finish button to userBrowser.
     */
    private void prepareListeners()
    {
        linearlayoutAvatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                try{
                    isTakePhotoActive = true;
                    // TakePhoto receives this fragment, which implements TakePhotoInterface and
                    // its loadBitmapCompleted.
                    takePhoto  = new TakePhoto(context, Checklist.this);
                }catch(Exception e)
                {
                    Log.d("xxx Checklist onClick" , e.toString());
                }
            }
        });

        linearlayoutData.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                context.runFragmentByTag("userSetting", Bundle.EMPTY);
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                context.runFragmentByTag("userBrowser", Bundle.EMPTY);
            }
        });

        buttonFinish.setEnabled(false);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        context.reloadConfiguration();

        // A photo popup that is still showing after a rotation or other configuration change is
        // dismissed and shown again through showPhotoPopup.
        if( isTakePhotoActive == true )
            if( takePhoto.popupWindowAvatar != null && takePhoto.popupWindowAvatar.isShowing() )
            {
                takePhoto.popupWindowAvatar.dismiss();
                takePhoto.showPhotoPopup();
            };
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picker results are dropped; only RESULT_OK data goes to takePhoto.
        if( resultCode == Activity.RESULT_OK )
        {
            if( takePhoto != null )
            {
                takePhoto.onActivityResult(data);
            }
        }
    }
    @Override
    public void loadBitmapCompleted(Bitmap bitmap)
    {
        // Helper turns the bitmap into a string, which is sent as avatar_string in a POST to the
        // avatar endpoint.
        String image = Helper.bitmapToString(bitmap);
        final Map<String, String> map = new HashMap<String, String>();

        map.put("avatar_string", image);

        // The request runs off the UI thread; results come back through handler, because views and
        // toasts are touched only in send or in the error toast runnable.
        Thread t1 = new Thread() {
            public void run() {


                JSONObject response = API.request(context, "avatar", "POST", map);

                try{
                    // If there is no response or "data" is not a JSON object string, the error
                    // toast is posted instead.
                    avatarResponse = new JSONObject(response.getString("data"));
                    // avatarResponse is written here and read by send on the handler's thread; the
                    // post happens after the write.
                    handler.post(send);
                }catch(JSONException | NullPointerException e){
                    Log.d("xxx Checklist sendAvatar", e.toString());
                    handler.post(context.unexpectedErrorToast);
                }
            }
        };
        t1.start();
    }
    /**
     * Runs on the handler after a successful upload. It shows a toast, stores the reply as the
     * user, closes the photo popup, reloads the avatar and reruns setDefaultValues, which can
     * leave this screen if the profile data is also complete.
     */
    final Runnable send = new Runnable() {
        public void run()
        {
            Toast.makeText(context, context.getResources().getString(R.string.toast_send_avatar), Toast.LENGTH_SHORT).show();

            context.setUser(avatarResponse);
            if( takePhoto != null )
                if( takePhoto.popupWindowAvatar != null )
                    takePhoto.popupWindowAvatar.dismiss();

            context.loadUserAvatar();

            avatarAdded = true;

            setDefaultValues();
        }
    };

}
