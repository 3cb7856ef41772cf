package com.syrezo.priv_fm;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Callback used by TakePhoto to start the picker and deliver the chosen image
 */
interface TakePhotoInterface {
	/**
	 * The callback to start the activity Camera or Gallery, which will
	 * send the result when the activity finishes.
	 */
	void startActivityForResult(Intent data, int fragmentResult);

	/**
	 * The callback when send bitmap
	 */
	void loadBitmapCompleted(Bitmap bitmap);
}
