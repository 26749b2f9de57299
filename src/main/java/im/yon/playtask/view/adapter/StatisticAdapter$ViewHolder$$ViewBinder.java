/*
 * Binds the five views of a statistic row into a StatisticAdapter.ViewHolder and releases them
 * again. bind looks up each id in the source and casts the view to its field's type.
 * findRequiredView fails when an id is absent, so the row layout must contain all five. unbind
 * sets the same fields back to null so the holder stops referencing the row's views.
 */
package im.yon.playtask.view.adapter;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class StatisticAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.StatisticAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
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

  @Override public void unbind(T target) {
    target.lineChart = null;
    target.title = null;
    target.sum = null;
    target.avg = null;
    target.time = null;
  }
}
