/*
 * Keeps both thumbs as fractions of the track. onTouchEvent turns each touch x into a fraction,
 * move shifts the thumb picked on ACTION_DOWN without letting it cross the other, and
 * notifyListener maps both fractions back into the value range. Drawing and touch share toScreen
 * and toNormalized, so both use the same inset of one thumb radius at each end.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between min and max. The user drags the thumb
 * nearest to the touch; the listener hears the new values on release, or on every move with
 * notifyWhileDragging.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin;
    private final T absoluteMax;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Thumb positions from 0 (min) to 1 (max). */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Set on each ACTION_DOWN and kept for the rest of that gesture, so a drag never switches
     * thumbs midway.
     */
    private boolean draggingMin;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 12 * density;
    }

    /**
     * Example: a width of 300 px and a radius of 24 px leave a 252 px track, so position 0.5 lands
     * at 24 + 126 = 150.
     */
    private float toScreen(double normalized) {
        return (float) (thumbRadius() + normalized * (getWidth() - 2 * thumbRadius()));
    }

    private double toNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius();
        // Touches beyond either end clamp to 0 or 1, and a view no wider than two thumbs maps
        // every touch to 0 instead of dividing by zero or by a negative width.
        return width <= 0 ? 0d : Math.min(1d, Math.max(0d, (x - thumbRadius()) / width));
    }

    /** The value between min and max at a thumb position, of the type of min. */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = absoluteMin.doubleValue();
        double value = min + normalized * (absoluteMax.doubleValue() - min);
        // Integer and Long round to the nearest whole value: min 18, max 99 and position 0.5 give
        // 58.5, returned as 59. Any type other than Integer, Long or Float comes back as a Double.
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full offered width and a height of three thumb radii, so the thumbs fit with
        // room above and below.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (3 * thumbRadius()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.GRAY);
        // The gray full track goes down first so that the blue span and thumbs paint over it.
        canvas.drawLine(toScreen(0), y, toScreen(1), y, paint);
        paint.setColor(Color.parseColor(getResources().getString(R.color.blue)));
        canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint);
        canvas.drawCircle(toScreen(normalizedMin), y, thumbRadius(), paint);
        canvas.drawCircle(toScreen(normalizedMax), y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double position = toNormalized(event.getX());
        switch (event.getAction()) {
            // Example: with both thumbs at 0.5, a touch at 0.4 gives equal distances, so the
            // second test picks min; a touch at 0.6 picks max.
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb moves; where both stand together, the one on the side of the touch.
                draggingMin = Math.abs(position - normalizedMin) < Math.abs(position - normalizedMax)
                        || (position < normalizedMin);
                // Keeps a scrolling parent from taking over the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                move(position);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is applied before notifying, so the listener gets the final
                // values; when notifying while dragging, move has already reported them.
                move(position);
                if (!notifyWhileDragging) {
                    notifyListener();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void move(double position) {
        if (draggingMin) {
            normalizedMin = Math.min(position, normalizedMax);
        } else {
            normalizedMax = Math.max(position, normalizedMin);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
        }
    }
}
