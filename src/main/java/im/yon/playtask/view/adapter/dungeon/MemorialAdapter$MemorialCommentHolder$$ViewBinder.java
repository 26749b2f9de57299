/*
 * Attaches each field of a memorial comment row holder to its view in an inflated row, and
 * detaches them again. bind looks up each id through the finder and casts the view to the field's
 * type, except for the plain-View divider. unbind nulls the same six fields so the holder no
 * longer refers to the row's views.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class MemorialAdapter$MemorialCommentHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.dungeon.MemorialAdapter.MemorialCommentHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is missing, naming the field from the description string;
   * castView likewise fails when the view is not of the field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    target.divider = view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'");
    target.avatarImageView = finder.castView(view, R.id.avatar, "field 'avatarImageView'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'nicknameTextView'");
    target.nicknameTextView = finder.castView(view, R.id.nickname, "field 'nicknameTextView'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentTextView'");
    target.contentTextView = finder.castView(view, R.id.content, "field 'contentTextView'");
    view = finder.findRequiredView(source, R.id.time, "field 'timeTextView'");
    target.timeTextView = finder.castView(view, R.id.time, "field 'timeTextView'");
    view = finder.findRequiredView(source, R.id.comment_container, "field 'commentContainer'");
    target.commentContainer = finder.castView(view, R.id.comment_container, "field 'commentContainer'");
  }

  /**
   * Clears exactly the six fields bind assigned.
   */
  @Override public void unbind(T target) {
    target.divider = null;
    target.avatarImageView = null;
    target.nicknameTextView = null;
    target.contentTextView = null;
    target.timeTextView = null;
    target.commentContainer = null;
  }
}
