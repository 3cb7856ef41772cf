/*
 * Lets the user pick an avatar image from any installed camera or gallery app and hands it back
 * through a TakePhotoInterface callback. The constructor lists every matching activity, shows them
 * in a dialog, and launches the chosen one with request code 1 and a temporary output file. The
 * owner must pass RESULT_OK data to onActivityResult, which loads the image from the returned URI
 * or the temp file, resizes it and shows a preview popup. Confirming the preview passes the bitmap
 * to loadBitmapCompleted. showPhotoPopup can be called again to rebuild the preview from the
 * stored bitmap.
 */
package com.syrezo.priv_fm;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TakePhoto {

	/**
	 * Variables
	 */
	private MainActivity context;
	/**
	 * Same fixed name in the external storage root for every instance, so each camera capture
	 * overwrites the last one.
	 */
	private final File file;
	
	private GridView popupGridView;
	private ImageView popupImageView;
	private LinearLayout popupLayoutContainer;
	private Button popupButtonPositive, popupButtonNegative;
	/**
	 * Local Variables
	 */
	private Uri outputFileUri;
	/**
	 * Holds the loaded and resized image between onActivityResult and the preview's confirm
	 * button.
	 */
	private Bitmap bitmap;

	private TakePhotoInterface callback;
	
	/**
	 * Package-visible so the owner can check whether it is showing and dismiss it. A new window is
	 * created on each showPhotoPopup call.
	 */
	PopupWindow popupWindowAvatar;

	/**
	 * Set true when an app is chosen from the dialog and false when it is cancelled.
	 */
	boolean isActive = false;
	
	TakePhoto(MainActivity context, TakePhotoInterface callback) {
		this.context = context;
		this.callback = callback;
		
		// Temporary file on the external storage for the captured image
		file = new File(Environment.getExternalStorageDirectory(),
				"priv.fm.tmp");

		// Uri of the temporary file where the image is stored
		outputFileUri = Uri.fromFile(file);

		// Create two intent and query the ones that support IMAGE_CAPTURE and
		// GET_CONTENT
		Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Restricts the gallery query to image MIME types.
		gallIntent.setType("image/*");
		// The two lists are filled in step, so position i in info matches position i in
		// intentsList. With 2 camera apps and 3 gallery apps, rows 0–1 launch cameras and rows 2–4
		// launch galleries.
		List<ResolveInfo> info = new ArrayList<ResolveInfo>();
		List<Intent> intentsList = new ArrayList<Intent>();

		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				camIntent, 0);
		for (ResolveInfo res : listCam) {
			// Each app gets its own copy, so camIntent is never changed by setComponent.
			final Intent finalIntent = new Intent(camIntent);
			// Naming the component sends the launch to exactly that activity, with no system
			// chooser.
			finalIntent
					.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intentsList.add(finalIntent);
			info.add(res);
		}

		List<ResolveInfo> listGall = packageManager.queryIntentActivities(
				gallIntent, 0);
		for (ResolveInfo res : listGall) {
			Intent finalIntent = new Intent(gallIntent);
			finalIntent
					.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intentsList.add(finalIntent);
			info.add(res);
		}

		// The dialog appears as soon as a TakePhoto is constructed.
		openDialog(intentsList, info);
	}

	private void openDialog(final List<Intent> intents,
			List<ResolveInfo> activitiesInfo) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(R.string.intent_choose_title));
		
		dialog.setAdapter(buildAdapter(context,activitiesInfo),	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The row index picks the matching intent, which works because the lists are
				// parallel.
				Intent intent = intents.get(id);
				// The output URI is added to gallery intents as well. Camera apps write the
				// capture to the temp file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				isActive = true;
				// For a fragment callback, the result returns to that fragment's onActivityResult,
				// which must forward it here.
				callback.startActivityForResult(intent, 1);
			}
		});
		dialog.setNeutralButton(context.getResources().getString(R.string.intent_choose_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isActive = false;
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static ArrayAdapter<ResolveInfo> buildAdapter(
			final Context context, final List<ResolveInfo> activitiesInfo) {

		// super.getView fills R.id.title from toString(), and that text is then replaced with the
		// app's label and icon.
		return new ArrayAdapter<ResolveInfo>(context,
				R.layout.intent_listview_row, R.id.title, activitiesInfo) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ResolveInfo res = activitiesInfo.get(position);

				ImageView image = (ImageView) view.findViewById(R.id.icon);
				image.setImageDrawable(res.loadIcon(context
						.getPackageManager()));

				TextView textview = (TextView) view.findViewById(R.id.title);
				textview.setText(res.loadLabel(context.getPackageManager())
						.toString());

				return view;
			}
		};
	}

	public void onActivityResult(Intent data) {

		ContentResolver cr = context.getContentResolver();

		try {
			/**
			 * If data is not null, that is, the Image is resulted from Gallery,
			 * and proceed with it.
			 */
			if (data != null && data.getData() != null) {
				// Gallery path: the picked image comes back as a content URI in the result data.
				bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.parse(data
						.getData().toString()));

			} else {
				// Camera path: no URI is returned, so the image is read from the temp file, which
				// is deleted once it has been read.
				context.getContentResolver().notifyChange(outputFileUri, null);
				bitmap = MediaStore.Images.Media.getBitmap(cr, outputFileUri);
				file.delete();
			}
		} catch (Exception e) {
			Log.d("xxx Setting Exception", e.toString());
			// Any load failure ends with the error toast below.
			bitmap = null;
		}

		if (bitmap == null) {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.unexpected_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The resized bitmap is the one previewed and later passed to the callback.
			bitmap = Helper.resizeBitmap(bitmap, 480);
			showPhotoPopup();
		}
	}

	/**
	 * Inflates new views on each call, so it works both after a pick and after the owner dismisses
	 * the popup on rotation.
	 */
	public void showPhotoPopup() {
		try {
			// inflate the custom popup layout
			View layout = setPopupView();
		
			popupImageView.setVisibility(View.VISIBLE);
			// The shared popup layout holds both an image and a grid, and only the image is used
			// here.
			popupGridView.setVisibility(View.GONE);
			popupImageView.setImageBitmap(bitmap);

			popupButtonPositive.setVisibility(View.VISIBLE);
			popupButtonPositive.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The popup closes before the callback starts the upload.
					popupWindowAvatar.dismiss();
					callback.loadBitmapCompleted(bitmap);
				}
			});
			
			popupButtonNegative.setVisibility(View.VISIBLE);
			popupButtonNegative.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					popupWindowAvatar.dismiss();
				}
			});
			// create a PopupWindow filling the window size
			popupWindowAvatar = new PopupWindow(layout, context.windowWidth, context.windowHeight,
					true);
			// display the popup in the center
			popupWindowAvatar.showAtLocation(layout, Gravity.CENTER, 0, 0);

			popupWindowAvatar.getContentView().setFocusableInTouchMode(true);
			popupWindowAvatar.getContentView().setOnKeyListener(
					new OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								popupWindowAvatar.dismiss();
								return true;
							}
							return false;
						}
					});

		} catch (Exception e) {
			// Any failure is logged and no preview is shown.
			Log.d("xxx Setting showPopupPhoto", e.toString());
		}
	}

	/**
	 * Inflates the popup and assigns the view fields, so it must run before showPhotoPopup uses
	 * them.
	 */
	private View setPopupView() {
		// We need to get the instance of the LayoutInflater, use the context of
		// this activity

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate the custom popup layout
		View popupView = inflater.inflate(R.layout.popup_dialog, null,
				false);
	
		// find the outer layout; a click on it closes the popup
		popupLayoutContainer = (LinearLayout) popupView
				.findViewById(R.id.popup_layout);
		// This listener reads popupWindowAvatar only when clicked, by which time showPhotoPopup
		// has assigned it.
		popupLayoutContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowAvatar.dismiss();
			}
		});

		popupImageView = (ImageView) popupView
				.findViewById(R.id.popup_imageview);
		
		popupGridView = (GridView) popupView
				.findViewById(R.id.popup_gridview);
		
		//Buttons
		popupButtonPositive = (Button) popupView.findViewById(R.id.popup_button_positive); 
		popupButtonNegative = (Button) popupView.findViewById(R.id.popup_button_negative); 

		return popupView;
	}
	
}
