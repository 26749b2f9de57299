/*
 * Binds the dungeon list header's views into a HeaderViewHolder. bind looks up four views by id in
 * the source view, casts each into the holder's matching field, and wires clicks on the info view
 * to the holder's viewInfo. unbind later nulls those four fields. Every lookup goes through
 * findRequiredView, so a layout missing any of these ids fails at bind time instead of leaving a
 * field null.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class DungeonAdapter$HeaderViewHolder$$ViewBinder<T extends DungeonAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'coverImageView'");
    target.coverImageView = finder.castView(view, R.id.cover, "field 'coverImageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'");
    target.avatarImageView = finder.castView(view, R.id.avatar, "field 'avatarImageView'");
    view = finder.findRequiredView(source, R.id.notification, "field 'notificationAlert'");
    target.notificationAlert = finder.castView(view, R.id.notification, "field 'notificationAlert'");
    view = finder.findRequiredView(source, R.id.info, "method 'viewInfo'");
    // The debouncing listener ignores further clicks that arrive before the main thread has run
    // again after a click, so a quick double tap calls viewInfo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewInfo();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the four view fields are cleared here; the click listener set in bind stays on the info
    // view.
    target.coverImageView = null;
    target.titleTextView = null;
    target.avatarImageView = null;
    target.notificationAlert = null;
  }
}
