/*
 * Binds WalletActivity's list view field to the required view with the list id on bind, and sets
 * it back to null on unbind.
 */
package im.yon.playtask.controller.wallet;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class WalletActivity$$ViewBinder<T extends WalletActivity>
  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
