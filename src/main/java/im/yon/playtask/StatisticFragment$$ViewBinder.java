/*
 * Looks up the pager and tab strip by id in the given source and assigns them to the fragment's
 * fields, throwing with the quoted field name if either is missing; unbind clears both.
 */
package im.yon.playtask;

import android.view.View;

import butterknife.ButterKnife;

public class StatisticFragment$$ViewBinder<T extends StatisticFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = finder.castView(view, R.id.tabs, "field 'tabs'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
    target.tabs = null;
  }
}
