// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the data of a line chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData(String[] xVals, LineDataSet dataSet) {
        super(xVals, dataSet);
    }
}
