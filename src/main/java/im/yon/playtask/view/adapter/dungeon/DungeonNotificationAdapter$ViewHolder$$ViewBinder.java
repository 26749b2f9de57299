/*
 * Binds DungeonNotificationAdapter.ViewHolder to a row: bind looks up each of the seven views by
 * id in the inflated row and casts it into the holder field of matching type, and unbind clears
 * the same fields. ButterKnife finds this class by its name when the adapter calls
 * ButterKnife.bind with a holder of that type.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonNotificationAdapter$ViewHolder$$ViewBinder<T extends DungeonNotificationAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is missing from the row layout, so every field is non-null
   * after bind; the description string names the field in that error.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'");
    target.avatarImageView = finder.castView(view, R.id.avatar, "field 'avatarImageView'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'nicknameTextView'");
    target.nicknameTextView = finder.castView(view, R.id.nickname, "field 'nicknameTextView'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentTextView'");
    target.contentTextView = finder.castView(view, R.id.content, "field 'contentTextView'");
    view = finder.findRequiredView(source, R.id.time, "field 'timeTextView'");
    target.timeTextView = finder.castView(view, R.id.time, "field 'timeTextView'");
    view = finder.findRequiredView(source, R.id.preview_container, "field 'previewContainer'");
    target.previewContainer = finder.castView(view, R.id.preview_container, "field 'previewContainer'");
    view = finder.findRequiredView(source, R.id.text_preview, "field 'previewTextView'");
    target.previewTextView = finder.castView(view, R.id.text_preview, "field 'previewTextView'");
    view = finder.findRequiredView(source, R.id.image_preview, "field 'previewImageView'");
    target.previewImageView = finder.castView(view, R.id.image_preview, "field 'previewImageView'");
  }

  /**
   * Clears the references so the holder no longer holds the row's views.
   */
  @Override public void unbind(T target) {
    target.avatarImageView = null;
    target.nicknameTextView = null;
    target.contentTextView = null;
    target.timeTextView = null;
    target.previewContainer = null;
    target.previewTextView = null;
    target.previewImageView = null;
  }
}
