/*
 * Implements the settings screen as a fragment hosted by MainActivity, and its controls open other
 * screens, the rating prompt, the terms page, an account-deletion popup, the avatar picker and
 * logout. Account deletion takes a password in a popup, sends it from a worker thread, and hands
 * the result to the deleteAcount runnable on the handler, which logs out on success. Avatar
 * changes go through TakePhoto: picker results reach onActivityResult and are passed on, and the
 * chosen bitmap comes back to loadBitmapCompleted to be uploaded, after which the send runnable
 * updates the user. Worker threads write the password, response and avatarResponse fields, and the
 * posted runnables read them. Logout unregisters through APIConnect, and the session is cleared
 * only in callbackSuccess.
 */
package com.syrezo.priv_fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TakePhotoInterface.startActivityForResult is met by Fragment's own method, so picker results
 * come back to this fragment's onActivityResult. APICallbackInterface receives the outcome of the
 * logout request.
 */
public class Setting extends Fragment implements APICallbackInterface, TakePhotoInterface {

	/**
	 * Variables
	 */
	Handler handler = new Handler();
	/**
	 * Set in onCreate by casting the host activity, so this fragment works only inside
	 * MainActivity.
	 */
	MainActivity context;
	/**
	 * Kept from onCreateView so deleteAccount can inflate its popup with this container as the
	 * layout parent.
	 */
	ViewGroup settingContainer;

	Button buttonChangeAvater, buttonSetAvatarFile, buttonContact, buttonLogout;
	private Button buttonChangeDescription, buttonRate, buttonDelete;
	/**
	 * Kept as fields so the click handlers, the result runnable and onConfigurationChanged can
	 * reach the popup that is currently open.
	 */
	PopupWindow popupWindowDeleteAccount;
	LinearLayout layoutPopupContent;
	ImageView popupProgressbar;
	TextView textviewPolicy, textviewDeleteAccount;
	/**
	 * Parameters
	 */
	private String password;

	/**
	 * Response JSON
	 */
	private JSONObject response;
	/**
	 * Null until the avatar button is first pressed, and replaced on each press, so results always
	 * go to the latest picker.
	 */
	private TakePhoto takePhoto;
	Bitmap bitmap;
	/**
	 * Written by the upload thread and read by the send runnable once it is posted to the handler.
	 */
	private JSONObject avatarResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		context = (MainActivity) getActivity();
		context.hideProgressBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		settingContainer = container;
		View view = inflater.inflate(R.layout.setting, null);

		buttonChangeAvater = (Button) view
				.findViewById(R.id.button_change_avatar_setting);
		buttonChangeDescription = (Button) view
				.findViewById(R.id.button_change_description_setting);
		buttonContact = (Button) view.findViewById(R.id.button_contact_setting);
		buttonRate = (Button) view.findViewById(R.id.button_rate_setting);
		buttonLogout = (Button) view.findViewById(R.id.button_logout_setting);

		buttonChangeAvater.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// The TakePhoto constructor opens the app chooser straight away. Any exception
					// is only logged, and no dialog appears.
					takePhoto = new TakePhoto(context, Setting.this);
				} catch (Exception e) {
					Log.d("xxx Setting onClick", e.toString());

				}
			}
		});

		textviewPolicy = (TextView) view.findViewById(R.id.textview_setting_policy);
		textviewPolicy.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// ACTION_VIEW with a web URI lets the system pick an app that can open the terms
				// page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://app-site.example/terms"));
				startActivity(browserIntent);
			}
		});
		
		textviewDeleteAccount = (TextView) view.findViewById(R.id.textview_delete_account_setting);
		textviewDeleteAccount.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				deleteAccount();
			}
		});
		
		buttonLogout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				logout();
			}
		});

		buttonContact.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Navigation goes through the activity's tag-based fragment switching, with no
				// arguments.
				context.runFragmentByTag("contact", null);
			}
		});

		buttonRate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Helper.rating(context);
			}
		});

		buttonChangeDescription.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				context.runFragmentByTag("userSetting", null);
			}
		});
		return view;
	}

	/**
	 * Builds a new popup on each call, which lets onConfigurationChanged recreate it at the new
	 * window size.
	 */
	private void deleteAccount() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate the custom popup layout
		final View view = inflater.inflate(R.layout.popup_delete_account,
				settingContainer, false);
		// find the outer layout of the popup
		LinearLayout popupLayout = (LinearLayout) view
				.findViewById(R.id.popup_Layout_setting_delete_account);

		buttonDelete = (Button) view.findViewById(R.id.button_popup_delete);
		Button buttonCancel = (Button) view.findViewById(R.id.button_popup_cancel);
		
		final EditText editTextPassword = (EditText) view.findViewById(R.id.edittext_delete_account_password);
		layoutPopupContent = (LinearLayout) view.findViewById(R.id.layout_setting_delete_acoutn_content);
		popupProgressbar = (ImageView) view.findViewById(R.id.imageview_setting_popup_progressbar);
		
		// create a PopupWindow filling the window size
		popupWindowDeleteAccount = new PopupWindow(view, context.windowWidth, context.windowHeight,
				true);
		// display the popup in the center
		popupWindowDeleteAccount.showAtLocation(view, Gravity.CENTER, 0, 0);

		// The content view must be focusable in touch mode for the key listener below to receive
		// the back key.
		popupWindowDeleteAccount.getContentView().setFocusableInTouchMode(true);
		popupWindowDeleteAccount.getContentView().setOnKeyListener(
				new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							popupWindowDeleteAccount.dismiss();
							return true;
						}
						return false;
					}
				});
		
		// A tap on the outer layout, outside the form, closes the popup, just as back and Cancel
		// do.
		popupLayout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				popupWindowDeleteAccount.dismiss();
			}
		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				popupWindowDeleteAccount.dismiss();
			}
		});

		// Button Listeners 
		buttonDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Disabled at once so a second tap cannot start another request. It is enabled
				// again on an empty password or a failed reply.
				buttonDelete.setEnabled(false);
				
				password = editTextPassword.getText().toString();

				// An empty password shows a toast and sends nothing, and the form stays visible.
				if (password.isEmpty()) {
					buttonDelete.setEnabled(true);
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.toast_login_complete_editboxs),
							Toast.LENGTH_SHORT).show();
				} else {
					// The form is swapped for the progress image before the thread starts. The
					// runnable swaps them back on failure.
					layoutPopupContent.setVisibility(View.GONE);
					popupProgressbar.setVisibility(View.VISIBLE);
					
					processThread();
				}
			}
		});
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each open popup is then dismissed and built again, so the new PopupWindow is sized from
		// the windowWidth and windowHeight read after this call.
		context.reloadConfiguration();

		if ((popupWindowDeleteAccount != null)
				&& (popupWindowDeleteAccount.isShowing())) {
			popupWindowDeleteAccount.dismiss();
			// The rebuilt popup has a new, empty password field, so any typed text is lost.
			deleteAccount();
		}

		if ((takePhoto != null)
				&& (takePhoto.popupWindowAvatar != null)
				&& (takePhoto.popupWindowAvatar.isShowing())) {
			takePhoto.popupWindowAvatar.dismiss();
			takePhoto.showPhotoPopup();
		}
	}

	/**
	 * Runs process on a new thread so the API request stays off the UI thread.
	 */
	public void processThread() {
		Thread t1 = new Thread() {
			public void run() {

				process();

			}
		};
		t1.start();
	}

	private void process() {

		Map<String, String> map = new HashMap<String, String>();
		// Reads the password field, which the Delete click sets before it calls processThread.
		map.put("user_password_confirm", password);

		try {
			// The reply is stored in a field because the runnable posted next reads it on the UI
			// thread.
			response = API.request(context, "delete_account", "POST", map);
			context.handler.post(deleteAcount);

		} catch (Exception e) {
			Log.d("xxx Setting process", e.toString());
		}
	}
	
	/**
	 * Runs on the UI thread. Only a "data" value of exactly "true" logs out. Any other value
	 * restores the form and shows a toast, and the popup stays open for another try.
	 */
	final Runnable deleteAcount = new Runnable() {

		public void run() {
			// A null response skips the checks and only closes the popup.
			if (response != null) {
				try {
					if (response.getString("data").equals("true")) {
						// Logout starts asynchronously, and the popup is then dismissed at the end
						// of run.
						logout();
					} else {
						popupProgressbar.setVisibility(View.GONE);
						layoutPopupContent.setVisibility(View.VISIBLE);
						buttonDelete.setEnabled(true);
						Toast.makeText(
								context,
								context.getResources()
										.getString(
												R.string.toast_login_incorrect_data),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					// A reply without a "data" string is logged and falls through to dismissing
					// the popup.
					Log.d("xxx Setting deleteAccount", e.toString());
				}
			}
			popupWindowDeleteAccount.dismiss();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are forwarded, so a cancelled camera or gallery does nothing. The
		// request code is not checked.
		if (resultCode == Activity.RESULT_OK) {
			if (takePhoto != null)
				takePhoto.onActivityResult(data);
		}
	}

	@Override
	public void loadBitmapCompleted(Bitmap bitmap) {
		Map<String, String> map = new HashMap<String, String>();
		// Encoding happens on the calling thread, which is the preview popup's click handler. Only
		// the request runs on the worker thread.
		String image = Helper.bitmapToString(bitmap);
		map.put("avatar_string", image);

		Thread t1 = new Thread() {
			public void run() {

				JSONObject uploadResponse = API.request(context, "avatar", "POST", map);
				try {
					// The server's "data" value is itself JSON text. If there is no response or it
					// fails to parse, the error is logged and the error toast is posted.
					avatarResponse = new JSONObject(uploadResponse.getString("data"));
					// Posted through this fragment's handler, while the delete flow posts through
					// the activity's handler.
					handler.post(send);
				} catch (JSONException | NullPointerException e) {
					Log.d("xxx Setting sendAvatar", e.toString());
					handler.post(context.unexpectedErrorToast);
				}
			}
		};
		t1.start();
	}

	/**
	 * Runs after a successful upload. It shows a confirmation, closes the preview popup, replaces
	 * the user data with the object the server returned, then refreshes the avatar display.
	 */
	final Runnable send = new Runnable() {

		public void run() {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.toast_send_avatar), Toast.LENGTH_SHORT)
					.show();
			takePhoto.popupWindowAvatar.dismiss();
			context.setUser(avatarResponse);
			context.loadUserAvatar();
		}
	};

	/**
	 * Sends a POST to gcm/unregister with the current user bundle through APIConnect, using
	 * callback id 0. The local session is cleared only when callbackSuccess runs.
	 */
	void logout() {
		// consume the endpoint
		APIRequest mAPIRequest = new APIRequest("POST",
				"gcm/unregister", context.getUserBundle());
		APIConnect mAPIConnect = new APIConnect(Setting.this,
				0);
		mAPIConnect.execute(mAPIRequest);

	}

	/**
	 * A failed unregister leaves the user signed in and this screen unchanged.
	 */
	@Override
	public void callbackError(int callbackId) {}

	@Override
	public void callbackSuccess(int callbackId, APIResponse mAPIResponse) {
		// Ignores the id and the response. It clears the user and the back stack, unchecks every
		// drawer row, then shows login.
		context.setUser(null);
		context.clearBackStack();
		// Unchecks indexes 0 through drawerListMap.size() - 1. For example, a map of 5 entries
		// clears rows 0 to 4.
		for(int i = 0; i < context.drawerListMap.size(); i++){
			context.drawerList.setItemChecked(i, false);
		}
		context.runFragmentByTag("login", null);
	}
}
