// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the base of a chart view. A renderer is not rebuilt:
// the charts draw plainly. Values are highlighted by code or by a touch; only a touch tells the
// value-selected listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected String description;
    protected String noDataText = "No chart data available.";
    protected boolean touchEnabled = true;
    protected Highlight highlight;
    protected OnChartValueSelectedListener selectionListener;
    protected OnChartGestureListener gestureListener;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        // Null is stored here and brings up the no-data text; the library rejects null data and
        // keeps the old data.
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * No animation: the chart simply redraws, whereas the library animates over durationMillis.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Highlights the value at that x index of that data set; a negative index clears it. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        // Here an index past the last x value still makes a highlight; the library clears it.
        highlight = xIndex < 0 || data == null || data.getDataSetByIndex(dataSetIndex) == null
                ? null : new Highlight(xIndex, dataSetIndex);
        invalidate();
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    protected boolean isEmpty() {
        return data == null || data.getDataSetByIndex(0) == null || data.getDataSetByIndex(0).getEntryCount() == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isEmpty()) {
            paint.setColor(0xff888888);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(noDataText, getPaddingLeft(), getHeight() / 2f, paint);
        } else {
            drawData(canvas);
        }
    }

    protected abstract void drawData(Canvas canvas);
}
