/*
 * Looks up the pie chart and bubble view by id in the given source, casts them into the matching
 * activity fields, and clears both fields again on unbind.
 */
package im.yon.playtask.controller.bill;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class StatisticDetailActivity$$ViewBinder<T extends StatisticDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pie_chart, "field 'pieChart'");
    target.pieChart = finder.castView(view, R.id.pie_chart, "field 'pieChart'");
    view = finder.findRequiredView(source, R.id.bubble_view, "field 'bubbleVIew'");
    target.bubbleVIew = finder.castView(view, R.id.bubble_view, "field 'bubbleVIew'");
  }

  /**
   * Dropping both references lets the target stop holding views once it is unbound.
   */
  @Override public void unbind(T target) {
    target.pieChart = null;
    target.bubbleVIew = null;
  }
}
