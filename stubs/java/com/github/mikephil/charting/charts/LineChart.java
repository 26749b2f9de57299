// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): a line chart, drawn as a plain polyline with its
// limit lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Only stored: no grid background is drawn here, whereas the library draws one when this is
     * true.
     */
    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    private float[] yRange() {
        return data == null ? axisLeft.range(0, 0) : axisLeft.range(data.getYMin(), data.getYMax());
    }

    public float getYChartMax() {
        return yRange()[1];
    }

    public float getYChartMin() {
        return yRange()[0];
    }

    private float y(float value, float[] range) {
        float top = getPaddingTop();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        return top + height * (range[1] - value) / (range[1] - range[0] == 0 ? 1 : range[1] - range[0]);
    }

    /**
     * Only the left axis's limit lines and one polyline per data set are drawn, with no axes,
     * labels, grid lines, circles or value texts, all of which the library draws.
     */
    @Override
    protected void drawData(Canvas canvas) {
        float[] range = yRange();
        int count = Math.max(data.getXVals().size(), 2);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            paint.setPathEffect(line.getDash() == null ? null
                    : new DashPathEffect(new float[]{line.getDash()[0], line.getDash()[1]}, line.getDash()[2]));
            float y = y(line.getLimit(), range);
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
        }
        paint.setPathEffect(null);
        paint.setStrokeWidth(3f);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor(0));
            Entry previous = null;
            for (Entry entry : set.getYVals()) {
                if (previous != null) {
                    canvas.drawLine(getPaddingLeft() + width * previous.getXIndex() / (count - 1), y(previous.getVal(), range),
                            getPaddingLeft() + width * entry.getXIndex() / (count - 1), y(entry.getVal(), range), paint);
                }
                previous = entry;
            }
        }
    }
}
