/*
 * Fills a statistic row holder with its chart and its title, sum, average and time text views,
 * looked up by id in the inflated row and cast to each field's type. Any missing view fails the
 * bind.
 */
package im.yon.playtask.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;

import im.yon.playtask.R;

public class StatisticAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.adapter.StatisticAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.line_chart, "field 'lineChart'");
    target.lineChart = finder.castView(view, R.id.line_chart, "field 'lineChart'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.sum, "field 'sum'");
    target.sum = finder.castView(view, R.id.sum, "field 'sum'");
    view = finder.findRequiredView(source, R.id.avg, "field 'avg'");
    target.avg = finder.castView(view, R.id.avg, "field 'avg'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
  }

  /**
   * Nulls every field so the holder no longer keeps the row's chart and text views.
   */
  @Override public void unbind(T target) {
    target.lineChart = null;
    target.title = null;
    target.sum = null;
    target.avg = null;
    target.time = null;
  }
}
