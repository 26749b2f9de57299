/*
 * Looks up the swipe-refresh layout and list view by id as required views and stores them in
 * BalanceDetailActivity's fields on bind. unbind sets both fields back to null. No listeners are
 * attached here; the activity wires refresh itself.
 */
package im.yon.playtask.controller.wallet;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class BalanceDetailActivity$$ViewBinder<T extends BalanceDetailActivity>
  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.swipeRefreshLayout = null;
    target.listView = null;
  }
}
