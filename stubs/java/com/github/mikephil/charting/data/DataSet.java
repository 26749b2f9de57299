// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the entries of one line or pie, with their sum,
// minimum and maximum, and the colours they are drawn in.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected final List<T> yVals;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<T>() : yVals;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    public float getYValueSum() {
        float sum = 0;
        for (T entry : yVals) {
            sum += entry.getVal();
        }
        return sum;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T entry : yVals) {
            min = Math.min(min, entry.getVal());
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : yVals) {
            max = Math.max(max, entry.getVal());
        }
        return max;
    }

    /** The entry at that x index, or null. */
    public T getEntryForXIndex(int xIndex) {
        for (T entry : yVals) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    public void addEntry(T entry) {
        yVals.add(entry);
    }

    /** Adds the entry where its x index keeps the entries in order. */
    public void addEntryOrdered(T entry) {
        int i = yVals.size();
        while (i > 0 && yVals.get(i - 1).getXIndex() > entry.getXIndex()) {
            i--;
        }
        yVals.add(i, entry);
    }

    /** Sums and bounds are computed on each call, so there is nothing to refresh. */
    public void notifyDataSetChanged() {
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void addColor(int color) {
        colors.add(color);
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xff8ceaff : colors.get(index % colors.size());
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }
}
