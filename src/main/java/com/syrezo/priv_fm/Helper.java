package com.syrezo.priv_fm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Shared helpers: resources by name, the drawer map, bitmaps, dates, emoticons and rating.
 */
public class Helper {

    /** The date text the API sends, in UTC. */
    static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The glyphs of fonts/fontello.ttf that stand for the codes of Chat.emoticonString. */
    private static final String[][] EMOTICONS = {
            {":)", "\u263A"}, {"-_-", "\u2601"}, {"beer", "\u2668"}, {":P", "\u263B"},
            {";(", "\u2602"}, {"xD", "\u263C"}, {"(y)", "\u270C"}, {"coffee", "\u2615"},
            {";)", "\u2665"}, {":(", "\u2639"}, {"shoot", "\u26A1"}, {":/", "\u262F"},
            {":D", "\u2605"}, {":<", "\u2620"}, {":o", "\u272A"}, {"8)", "\u266B"}};

    /**
     * Offers to rate the app; Rate opens the app's store page, in the browser when no store app
     * is there.
     */
    static void rating(final MainActivity context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dialog_rating_title))
                .setPositiveButton(context.getResources().getString(R.string.btn_rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.btn_later), null)
                .show();
    }

    /**
     * The id of the resource field named name in an R class, such as R.string.class; 0 when
     * there is none.
     */
    static int getResourceIdByString(String name, Class<?> resourceClass) {
        try {
            return resourceClass.getField(name).getInt(null);
        } catch (Exception e) {
            Log.d("xxx Helper getResourceIdByString", name + " " + e);
            return 0;
        }
    }

    /**
     * A copy of map with value at position and the later entries moved one key up, so the keys
     * still run 0 to size-1.
     */
    static <T> Map<Integer, T> putValueToHashMap(Map<Integer, T> map, int position, T value) {
        Map<Integer, T> result = new HashMap<>();
        for (int i = 0; i < map.size(); i++) {
            result.put(i < position ? i : i + 1, map.get(i));
        }
        result.put(position, value);
        return result;
    }

    /**
     * A copy of map without the entry at position and the later entries moved one key down.
     */
    static <T> Map<Integer, T> removeValueFromHashMap(Map<Integer, T> map, int position) {
        Map<Integer, T> result = new HashMap<>();
        for (int i = 0; i < map.size(); i++) {
            if (i != position) {
                result.put(i < position ? i : i - 1, map.get(i));
            }
        }
        return result;
    }

    /**
     * Box blur of the given radius, horizontal then vertical, written into bitmap (which must be
     * mutable).
     */
    static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = blurPass(pixels, w, h, radius, 1, w);
        pixels = blurPass(pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Averages each line of length pixels (stepped by step) over lines lines (stepped by lineStep). */
    private static int[] blurPass(int[] in, int length, int lines, int radius, int lineStep, int step) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += Color.alpha(c);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
                out[base + i * step] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }

    /**
     * Round avatars with a white ring.
     */
    static class CircleTransform {

        /** The middle square of source cut to a circle, inside a white ring border pixels wide. */
        Bitmap setBorder(Bitmap source, int border) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            float radius = size / 2f;

            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, radius, ring);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(radius, radius, radius - border, paint);
            return result;
        }
    }

    /**
     * The API's date text as the reader sees it: with clock true the time of the message (and
     * its date when not today), else how long ago it was. Text that is no such date stays as it
     * is.
     */
    static String friendlyTime(Context context, String date, boolean clock) {
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time;
        try {
            time = format.parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return date;
        }
        if (clock) {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            if (!DateUtils.isToday(time)) {
                flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            }
            return DateUtils.formatDateTime(context, time, flags);
        }
        return DateUtils.getRelativeTimeSpanString(time, Math.max(time, System.currentTimeMillis()), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Each emoticon code, quoted as a regex, to its glyph in fonts/fontello.ttf.
     */
    static Map<String, String> emoticons() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] emoticon : EMOTICONS) {
            map.put(Pattern.quote(emoticon[0]), emoticon[1]);
        }
        return map;
    }

    /**
     * A span that draws its text in the given typeface.
     */
    static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface typeface;

        CustomTypefaceSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /** bitmap scaled down so that its longer side is at most maxSize. */
    static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        return scale(bitmap, (float) maxSize / longer);
    }

    /** bitmap scaled so that its shorter side is size. */
    static Bitmap resizeBitmapMin(Bitmap bitmap, int size) {
        return scale(bitmap, (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    private static Bitmap scale(Bitmap bitmap, float factor) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    /** The bitmap as JPEG in base64 with no line breaks, the text ListViewObject.findImage reads. */
    static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /** A whole number of kilometres as text, in kilometres or, with metric false, in miles. */
    static String PrepareDistance(boolean metric, int kilometres) {
        if (metric) {
            return kilometres + " km";
        }
        return Math.round(kilometres / 1.609) + " mi";
    }
}
