/*
 * Attaches each widget field of a dungeon task row holder to its view in an inflated row, and
 * detaches them again. bind looks each id up through the finder and casts the view to the field's
 * type where that type is narrower than View. unbind nulls the same six fields so the holder no
 * longer refers to the row's views.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonTaskAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.dungeon.DungeonTaskAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when the id is absent from source; the description string names the
   * target field in that failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.badge, "field 'badgeView'");
    // badgeView is a plain View, so no cast is needed.
    target.badgeView = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressTextView'");
    target.progressTextView = finder.castView(view, R.id.progress, "field 'progressTextView'");
    view = finder.findRequiredView(source, R.id.main_status, "field 'mainStatusTextView'");
    target.mainStatusTextView = finder.castView(view, R.id.main_status, "field 'mainStatusTextView'");
    view = finder.findRequiredView(source, R.id.sub_status, "field 'subStatusTextView'");
    target.subStatusTextView = finder.castView(view, R.id.sub_status, "field 'subStatusTextView'");
    view = finder.findRequiredView(source, R.id.action, "field 'actionButton'");
    target.actionButton = finder.castView(view, R.id.action, "field 'actionButton'");
  }

  /**
   * Clears exactly the fields that bind set; countdownSubscription on the holder is left as it is.
   */
  @Override public void unbind(T target) {
    target.titleTextView = null;
    target.badgeView = null;
    target.progressTextView = null;
    target.mainStatusTextView = null;
    target.subStatusTextView = null;
    target.actionButton = null;
  }
}
