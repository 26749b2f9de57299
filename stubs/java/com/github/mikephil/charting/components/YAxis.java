// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the y axis: its range is the data's, widened by the space
// above and below (in percent of the data's span), unless a fixed maximum or minimum is set.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private Float customMax;
    private Float customMin;
    private boolean startAtZero = true;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    public void resetAxisMaxValue() {
        customMax = null;
    }

    public void resetAxisMinValue() {
        customMin = null;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    /** The axis range [min, max] for data between dataMin and dataMax. */
    public float[] range(float dataMin, float dataMax) {
        if (startAtZero) {
            dataMin = Math.min(0, dataMin);
            dataMax = Math.max(0, dataMax);
        }
        float span = Math.abs(dataMax - dataMin);
        if (span == 0) {
            span = Math.max(Math.abs(dataMax), 1);
        }
        float max = customMax != null ? customMax : dataMax + span / 100f * spaceTop;
        float min = customMin != null ? customMin
                : startAtZero && dataMin >= 0 ? 0 : dataMin - span / 100f * spaceBottom;
        return new float[]{min, max};
    }
}
