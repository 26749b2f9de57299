/*
 * Looks up the swipe_refresh_layout and list_view views in the source and casts them into the
 * target's swipeRefreshLayout and listView fields. Lookup fails if either id is absent. Unbind
 * sets both fields back to null.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonNotificationActivity$$ViewBinder<T extends DungeonNotificationActivity> implements ButterKnife.ViewBinder<T> {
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
