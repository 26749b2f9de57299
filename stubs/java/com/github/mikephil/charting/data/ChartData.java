// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets = new ArrayList<>();

    protected ChartData(List<String> xVals, T dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        if (dataSet != null) {
            dataSets.add(dataSet);
        }
    }

    protected ChartData(String[] xVals, T dataSet) {
        this(xVals == null ? null : new ArrayList<>(Arrays.asList(xVals)), dataSet);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    /**
     * Worked out from the data sets on every call; MPAndroidChart caches the bounds and refreshes
     * them only on notifyDataChanged.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min == Float.MAX_VALUE ? 0 : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max == -Float.MAX_VALUE ? 0 : max;
    }
}
