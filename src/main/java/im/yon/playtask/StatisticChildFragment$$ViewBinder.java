/*
 * Copies the required view with id list_view from the given source into the fragment's listView
 * field when bound, and sets that field back to null when unbound.
 */
package im.yon.playtask;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class StatisticChildFragment$$ViewBinder<T extends im.yon.playtask.StatisticChildFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override
  public void unbind(T target) {
    target.listView = null;
  }
}
