// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): a pie chart. Slice angles, the angle where each slice
// ends and the slice at an angle are computed as the library does (angles in degrees, clockwise
// from 3 o'clock, the first slice starting at the rotation angle). A drag turns the pie, a tap
// selects the slice under it; spin() turns at once (no animation). Drawn as plain arcs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;

public class PieChart extends Chart<PieData> {
    private float rotationAngle = 270f;
    private CharSequence centerText;
    private boolean drawSliceText = true;
    private float touchStartAngle;
    private float touchStartRotation;
    private float touchStartX;
    private float touchStartY;
    private ChartGesture gesture = ChartGesture.NONE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence centerText) {
        this.centerText = centerText;
        invalidate();
    }

    /**
     * Only stored: no slice labels or values are drawn here, whichever value is set.
     */
    public void setDrawSliceText(boolean drawSliceText) {
        this.drawSliceText = drawSliceText;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = ((angle % 360) + 360) % 360;
        invalidate();
    }

    public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingOption easing) {
        setRotationAngle(toAngle);
    }

    private float total() {
        float total = 0;
        for (Entry entry : data.getDataSet().getYVals()) {
            total += Math.abs(entry.getVal());
        }
        return total;
    }

    /** The angle each slice takes. */
    public float[] getDrawAngles() {
        if (isEmpty()) {
            return new float[0];
        }
        PieDataSet set = data.getDataSet();
        float total = total();
        float[] angles = new float[set.getEntryCount()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = total == 0 ? 0 : Math.abs(set.getYVals().get(i).getVal()) / total * 360f;
        }
        return angles;
    }

    /** The angle, from the rotation angle, where each slice ends. */
    public float[] getAbsoluteAngles() {
        float[] angles = getDrawAngles();
        float[] absolute = new float[angles.length];
        float sum = 0;
        for (int i = 0; i < angles.length; i++) {
            sum += angles[i];
            absolute[i] = sum;
        }
        return absolute;
    }

    /** The index of the slice at that angle of the view, or -1. */
    public int getIndexForAngle(float angle) {
        float relative = (((angle - rotationAngle) % 360) + 360) % 360;
        float[] absolute = getAbsoluteAngles();
        for (int i = 0; i < absolute.length; i++) {
            if (absolute[i] > relative) {
                return i;
            }
        }
        return -1;
    }

    private float angleAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        return (float) ((angle + 360) % 360);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gesture = ChartGesture.NONE;
                touchStartX = event.getX();
                touchStartY = event.getY();
                touchStartAngle = angleAt(event.getX(), event.getY());
                touchStartRotation = rotationAngle;
                if (gestureListener != null) {
                    gestureListener.onChartGestureStart(event, gesture);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (gesture == ChartGesture.ROTATE
                        || Math.hypot(event.getX() - touchStartX, event.getY() - touchStartY) > slop) {
                    gesture = ChartGesture.ROTATE;
                    setRotationAngle(touchStartRotation + angleAt(event.getX(), event.getY()) - touchStartAngle);
                }
                return true;
            // The pie stops turning when the finger lifts; by default the library keeps it
            // spinning and slows it down.
            case MotionEvent.ACTION_UP:
                if (gesture != ChartGesture.ROTATE) {
                    gesture = ChartGesture.SINGLE_TAP;
                    if (gestureListener != null) {
                        gestureListener.onChartSingleTapped(event);
                    }
                    float radius = Math.min(getWidth(), getHeight()) * 0.45f;
                    boolean inside = Math.hypot(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f) <= radius;
                    int index = inside ? getIndexForAngle(angleAt(event.getX(), event.getY())) : -1;
                    // A second tap on the highlighted slice highlights and reports that slice
                    // again, whereas the library clears the highlight.
                    highlightValue(index, 0);
                    if (selectionListener != null) {
                        if (highlight == null) {
                            selectionListener.onNothingSelected();
                        } else {
                            selectionListener.onValueSelected(data.getDataSet().getEntryForXIndex(index), 0, highlight);
                        }
                    }
                }
                if (gestureListener != null) {
                    gestureListener.onChartGestureEnd(event, gesture);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        float[] angles = getDrawAngles();
        float start = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < angles.length; i++) {
            int color = data.getDataSet().getColor(i);
            // A highlighted slice stands out only by full opacity, and every other slice is drawn
            // at alpha 0xcc (0xff4caf50 becomes 0xcc4caf50); the library keeps each slice's own
            // colour and pushes the highlighted slice outwards.
            paint.setColor(highlight != null && highlight.getXIndex() == i ? color : (color & 0x00ffffff) | 0xcc000000);
            canvas.drawArc(oval, start, angles[i], true, paint);
            start += angles[i];
        }
        // The white hole, half the pie's radius, is drawn only when there is centre text; the
        // library draws its hole by default either way.
        if (centerText != null) {
            paint.setColor(0xffffffff);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 4, paint);
            paint.setColor(0xff333333);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), getWidth() / 2f, getHeight() / 2f, paint);
        }
    }
}
