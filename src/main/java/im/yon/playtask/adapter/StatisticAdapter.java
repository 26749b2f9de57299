/*
 * Renders each statistic as a 16:9 card with a title, sum, daily average and a touch-disabled line
 * chart drawn in white. getView inflates and binds a row once. On every call it then restyles the
 * first data set, resets and refits the left axis to the data, and redraws limit lines for the
 * rounded top and bottom values, plus the average when there is data. Rows are recycled, so every
 * chart setting is applied again on each call rather than only at inflation.
 */
package im.yon.playtask.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;

import im.yon.playtask.R;
import im.yon.playtask.model.Statistic;

public class StatisticAdapter extends ArrayAdapter<Statistic> {

    public StatisticAdapter(Context context) {
        // Starts empty with an unused resource id; items are added through ArrayAdapter, and
        // getView builds the rows itself.
        super(context, -1);
    }

    static class ViewHolder {
        @Bind(R.id.line_chart) LineChart lineChart;
        @Bind(R.id.title) TextView title;
        @Bind(R.id.sum) TextView sum;
        @Bind(R.id.avg) TextView avg;
        @Bind(R.id.time) TextView time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = getContext().getResources();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final View rowView = inflater.inflate(R.layout.list_item_statistic, null);
            convertView = rowView;
            // Keep each row at a 16:9 aspect ratio once its width is known
            convertView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            ViewGroup.LayoutParams layout = rowView.getLayoutParams();
                            // Uses integer math, so a width of 1080 gives 1080 * 9 / 16 = 607. The
                            // listener removes itself, so this runs once per inflated row, and
                            // recycled rows keep that height.
                            layout.height = rowView.getWidth() * 9 / 16;
                            rowView.setLayoutParams(layout);

                            rowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });

            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Statistic statistic = getItem(position);

        holder.title.setText(statistic.getTitle());

        if (statistic.getSum() != null) {
            // Shows the sum followed by a space and the localized score word; a missing sum leaves
            // the field blank.
            holder.sum.setText(String.valueOf(statistic.getSum() + " " + res.getString(R.string.score)));
        } else {
            holder.sum.setText("");
        }

        if (statistic.getAvg() != null) {
            // Rounds to two decimals, so an average of 3.456 shows as 3.46; a missing average
            // shows dashes after the label.
            holder.avg.setText(res.getString(R.string.daily_average) + String.format("%.2f", statistic.getAvg()));
        } else {
            holder.avg.setText(res.getString(R.string.daily_average) + "--");
        }

        if (statistic.getTime() != null) {
        }

        // Only the first data set of the statistic's line data is styled; the same line data is
        // handed to the chart below.
        LineDataSet lineDataSet = statistic.getLineData().getDataSetByIndex(0);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setCircleColor(res.getColor(android.R.color.transparent));
        lineDataSet.setColor(res.getColor(android.R.color.white));

        holder.lineChart.setDescription(null);
        holder.lineChart.getLegend().setEnabled(false);
        holder.lineChart.getAxisRight().setEnabled(false);
        holder.lineChart.getAxisLeft().setEnabled(false);
        holder.lineChart.setDrawGridBackground(false);
        holder.lineChart.setNoDataText("");
        holder.lineChart.setTouchEnabled(false);

        XAxis xAxis = holder.lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(res.getColor(android.R.color.white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis leftAxis = holder.lineChart.getAxisLeft();
        // Bounds pinned for a previous item on a recycled row are cleared before the new data is
        // set, so the chart's extremes come from this item's data.
        leftAxis.resetAxisMaxValue();
        leftAxis.resetAxisMinValue();
        leftAxis.setStartAtZero(false);

        holder.lineChart.setData(statistic.getLineData());

        leftAxis.setSpaceTop(80f);
        leftAxis.setSpaceBottom(80f);

        // The chart's extremes are rounded outward to whole numbers and pinned as the axis bounds,
        // so 12.3 and 4.7 become 13 and 4; these also serve as the top and bottom limit line
        // values.
        int maxY = (int) Math.ceil(holder.lineChart.getYChartMax());
        int minY = (int) Math.floor(holder.lineChart.getYChartMin());
        leftAxis.setAxisMaxValue(maxY);
        leftAxis.setAxisMinValue(minY);

        // White at falling opacity: the top line is most opaque, the labels next, and the bottom
        // and average lines least.
        int topColor = 0xe6ffffff;
        int bottomColor = 0x99ffffff;
        int labelColor = 0xccffffff;
        int averageColor = 0x99ffffff;

        // A recycled row's axis still holds the previous item's limit lines, so they are removed
        // before new ones are added.
        leftAxis.removeAllLimitLines();
        LimitLine topLine = new LimitLine(maxY);
        LimitLine bottomLine = new LimitLine(minY);
        topLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        topLine.setTextColor(labelColor);
        bottomLine.setTextColor(labelColor);
        topLine.setLineColor(topColor);
        bottomLine.setLineColor(bottomColor);
        topLine.setLineWidth(3.2f);

        // With no entries, the top and bottom lines stay unlabelled and no average line is drawn,
        // which also keeps the average from dividing by a zero count.
        if (lineDataSet.getEntryCount() != 0) {
            topLine.setLabel(String.valueOf(maxY));
            bottomLine.setLabel(String.valueOf(minY));

            // The mean of the entries' y values, so 2, 4 and 9 give 15 / 3 = 5; it is drawn
            // dashed, 6 on and 6 off.
            float average = lineDataSet.getYValueSum() / lineDataSet.getEntryCount();
            LimitLine averageLine = new LimitLine(average);
            averageLine.setLineColor(averageColor);
            averageLine.enableDashedLine(6, 6, 0);
            leftAxis.addLimitLine(averageLine);
        }
        leftAxis.addLimitLine(topLine);
        leftAxis.addLimitLine(bottomLine);

        // Refreshes the chart after its data, bounds and limit lines have all changed.
        holder.lineChart.notifyDataSetChanged();
        return convertView;
    }
}
