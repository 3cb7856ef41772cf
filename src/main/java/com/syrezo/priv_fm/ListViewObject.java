/*
 * Holds the data for one list row (texts, an image reference, a status, an id, a click listener
 * and a single-line flag) that is read back through getters. When image checking is on, setting
 * the description tests it as Base64. A long enough match is decoded into a bitmap sampled down
 * toward the allowed size, and the text is cleared. setCheckDescriptionImage and
 * setDescriptionImageSize therefore take effect only if called before setDescription.
 */
package com.syrezo.priv_fm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListViewObject {

    private int id;
    private int status;
    private String image;
    private String title;
    private String time;
    private String description;
    private Bitmap descriptionImage;
    private int allowedPhotoSize;
    private boolean checkDescriptionImage;
    private View.OnClickListener listener;
    /**
     * Starts true, so a row is single-line unless set otherwise.
     */
    private Boolean singleLine = true;

    // Setters
    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDescription(String description) {
        this.description = description;
        if (checkDescriptionImage) {
            findImage();
        }
    }

    public void setDescriptionImage(Bitmap image) {
        descriptionImage = image;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.listener = onClickListener;
    }

    public void setSingleLine(Boolean singleLine) {
        this.singleLine = singleLine;
    }

    // Getters
    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getDescriptionImage() {
        return descriptionImage;
    }

    public int getStatus() {
        return status;
    }

    public int getID() {
        return id;
    }

    public View.OnClickListener getOnClickListener() {
        return listener;
    }

    public Boolean getSingleLine() {
        return singleLine;
    }

    // Others
    void setCheckDescriptionImage(boolean checkImage) {
        checkDescriptionImage = checkImage;
    }

    boolean hasDescriptionImage() {
        return descriptionImage != null;
    }

    void findImage() {

        // Matches whole strings made of 4-character Base64 groups, the last of which may end in
        // one or two '=' pads; an empty string fails because the final group is required.
        Pattern regex = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
        Matcher m = regex.matcher(description);

        if (m.find()) {
            // Only strings longer than 1000 characters are taken as image data; shorter
            // Base64-shaped text stays as the description.
            if (description.length() > 1000) {
                byte[] decodedString = Base64.decode(description, Base64.NO_WRAP);
                // Clears the text, which calls findImage again when checking is on; the empty
                // string fails the pattern, so that second pass stops at once.
                setDescription("");

                // Decode and check image size
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, this decode only fills outWidth and outHeight
                    // and yields no bitmap.
                    o.inJustDecodeBounds = true;
                    descriptionImage = BitmapFactory.decodeByteArray(decodedString, 0,
                            decodedString.length, o);

                    final int REQUIRED_SIZE = allowedPhotoSize;

                    int scale = 1;
                    // Doubles the sample step while both halved sides stay at or above the allowed
                    // size. Example with a limit of 300 and a 1600x1200 image: 800/600 pass and
                    // give 2, 400/300 pass and give 4, then 200 fails, so scale 4 decodes to
                    // 400x300.
                    while (o.outWidth / scale / 2 >= REQUIRED_SIZE
                            && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                        scale *= 2;
                    }

                    // Decode bitmap with inSampleSize set
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    descriptionImage = BitmapFactory.decodeByteArray(decodedString, 0,
                            decodedString.length, o2);
                } catch (Exception ex) {
                    Log.d("xxx ListViewObject findImage", ex.toString());
                } catch (OutOfMemoryError e) {
                    // Frees any partly built bitmap, then puts an error text in place of the
                    // image; that text fails the pattern, so no new decode starts.
                    if (descriptionImage != null) {
                        descriptionImage.recycle();
                    }

                    setDescription("[Error: OutOfMemory]");
                }
            }
        }
    }

    void setDescriptionImageSize(int size) {
        allowedPhotoSize = size;
    }
}
