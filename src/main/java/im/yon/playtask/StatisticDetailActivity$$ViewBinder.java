/*
 * Looks up the pie chart and bubble view by id in the given source and assigns them to the
 * activity's fields, throwing with the quoted field name if either is missing; unbind clears both
 * references.
 */
package im.yon.playtask;

import android.view.View;

import butterknife.ButterKnife;

public class StatisticDetailActivity$$ViewBinder<T extends StatisticDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pie_chart, "field 'pieChart'");
    target.pieChart = finder.castView(view, R.id.pie_chart, "field 'pieChart'");
    view = finder.findRequiredView(source, R.id.bubble_view, "field 'bubbleVIew'");
    target.bubbleVIew = finder.castView(view, R.id.bubble_view, "field 'bubbleVIew'");
  }

  @Override public void unbind(T target) {
    target.pieChart = null;
    target.bubbleVIew = null;
  }
}
