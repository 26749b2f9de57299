/*
 * Finds the view with id category_wrapper in the source and casts it into the target's
 * categoryWrapper field, failing if the layout lacks that id. Unbind sets the field back to null.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonListActivity$$ViewBinder<T extends DungeonListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.category_wrapper, "field 'categoryWrapper'");
    target.categoryWrapper = finder.castView(view, R.id.category_wrapper, "field 'categoryWrapper'");
  }

  @Override public void unbind(T target) {
    target.categoryWrapper = null;
  }
}
