/*
 * Renders each Statistic as a list row with a title, its sum, its daily average and a styled line
 * chart of its data. getView inflates and binds a row only when no recycled view is passed in, and
 * stores the holder as the view's tag so later calls only rebind data. Chart styling, axis bounds
 * and limit lines are rebuilt on every call because a recycled row still carries the previous
 * item's chart state.
 */
package im.yon.playtask.view.adapter;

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
import im.yon.playtask.model.task.Statistic;

public class StatisticAdapter extends ArrayAdapter<Statistic> {
    /**
     * The -1 resource id is never used for inflation, because getView below builds every row
     * itself.
     */
    public StatisticAdapter(Context context) {
        super(context, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Resources res = getContext().getResources();
        final View rowView;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so the row gets its layout params from the list when it
            // is attached; the listener below reads them only after layout.
            rowView = inflater.inflate(R.layout.list_item_statistic, null);
            convertView = rowView;

            // Keep the row at a 16:9 aspect ratio once its width is known
            convertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs after a layout pass, when getWidth is known: a 1080 px wide row gets
                    // 1080 * 9 / 16 = 607 px height with integer division. The listener removes
                    // itself, so it fires once per inflated row, and recycled rows keep the height
                    // set then.
                    ViewGroup.LayoutParams layout = rowView.getLayoutParams();
                    layout.height = rowView.getWidth() * 9 / 16;
                    rowView.setLayoutParams(layout);
                    rowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        // New and recycled rows both reach this point with a holder already in their tag.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Statistic statistic = getItem(position);
        holder.title.setText(statistic.getTitle());
        // A null sum leaves the text empty instead of showing the word null before the score
        // label.
        if (statistic.getSum() != null) {
            holder.sum.setText(statistic.getSum() + " " + res.getString(R.string.score));
        } else {
            holder.sum.setText("");
        }
        if (statistic.getAvg() != null) {
            // The average is shown to two decimals, so 3.456 reads 3.46; a null average shows two
            // dashes after the label.
            holder.avg.setText(res.getString(R.string.daily_average) + String.format("%.2f", statistic.getAvg()));
        } else {
            holder.avg.setText(res.getString(R.string.daily_average) + "--");
        }

        // Only the first data set is styled, as a white line without circle markers, value labels
        // or highlighting.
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
        // Bounds pinned for an earlier item are cleared before setData, so the chart computes its
        // y range from this item's data.
        leftAxis.resetAxisMaxValue();
        leftAxis.resetAxisMinValue();
        leftAxis.setStartAtZero(false);

        holder.lineChart.setData(statistic.getLineData());

        leftAxis.setSpaceTop(80f);
        leftAxis.setSpaceBottom(80f);
        // The chart's computed y range is rounded outward to whole numbers and pinned as the axis
        // bounds, so the top and bottom limit lines sit on the integers they are labelled with; a
        // range of 2.3 to 7.8 gives max 8 and min 2.
        int max = (int) Math.ceil(holder.lineChart.getYChartMax());
        int min = (int) Math.floor(holder.lineChart.getYChartMin());
        leftAxis.setAxisMaxValue(max);
        leftAxis.setAxisMinValue(min);

        int topLineColor = 0xe6ffffff;
        int bottomLineColor = 0x99ffffff;
        int limitLabelColor = 0xccffffff;
        int averageLineColor = 0x99ffffff;

        // The axis object stays with a recycled row, so without this removal each rebind would
        // stack more limit lines.
        leftAxis.removeAllLimitLines();
        LimitLine top = new LimitLine(max);
        LimitLine bottom = new LimitLine(min);
        top.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        top.setTextColor(limitLabelColor);
        bottom.setTextColor(limitLabelColor);
        top.setLineColor(topLineColor);
        bottom.setLineColor(bottomLineColor);
        top.setLineWidth(3.2f);
        // With no entries, the top and bottom lines are drawn without labels and no average line
        // is added, which also avoids a 0 / 0 average.
        if (lineDataSet.getEntryCount() != 0) {
            top.setLabel(String.valueOf(max));
            bottom.setLabel(String.valueOf(min));
            // Plain mean of the y values: entries 2, 4 and 9 give 15 / 3 = 5.
            float average = lineDataSet.getYValueSum() / lineDataSet.getEntryCount();
            LimitLine averageLine = new LimitLine(average);
            averageLine.setLineColor(averageLineColor);
            averageLine.enableDashedLine(6f, 6f, 0f);
            leftAxis.addLimitLine(averageLine);
        }
        leftAxis.addLimitLine(top);
        leftAxis.addLimitLine(bottom);

        // Makes the chart recompute from the new data, bounds and limit lines before its next
        // draw.
        holder.lineChart.notifyDataSetChanged();

        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.line_chart)
        LineChart lineChart;

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.sum)
        TextView sum;

        @Bind(R.id.avg)
        TextView avg;

        @Bind(R.id.time)
        TextView time;
    }
}
