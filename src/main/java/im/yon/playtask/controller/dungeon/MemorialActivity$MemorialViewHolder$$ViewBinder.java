/*
 * Fills MemorialActivity's header holder from a header view. bind resolves nine required views by
 * id into the holder's fields and attaches a debounced click on the more_action view that calls
 * showMoreAction. unbind clears those nine fields. The more_action view is never stored in a
 * field, so unbind has nothing to clear for it, and its listener stays on the view.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class MemorialActivity$MemorialViewHolder$$ViewBinder<T extends im.yon.playtask.controller.dungeon.MemorialActivity.MemorialViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'");
    target.avatarImageView = finder.castView(view, R.id.avatar, "field 'avatarImageView'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'nicknameTextView'");
    target.nicknameTextView = finder.castView(view, R.id.nickname, "field 'nicknameTextView'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentTextView'");
    target.contentTextView = finder.castView(view, R.id.content, "field 'contentTextView'");
    // The image id is cast into the holder's QiniuImageView field, so the layout's view with that
    // id must be of that type or the cast fails, naming the quoted field.
    view = finder.findRequiredView(source, R.id.image, "field 'qiniuImageView'");
    target.qiniuImageView = finder.castView(view, R.id.image, "field 'qiniuImageView'");
    view = finder.findRequiredView(source, R.id.time, "field 'timeTextView'");
    target.timeTextView = finder.castView(view, R.id.time, "field 'timeTextView'");
    view = finder.findRequiredView(source, R.id.delete, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.delete, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.elastic_button, "field 'elasticButton'");
    target.elasticButton = finder.castView(view, R.id.elastic_button, "field 'elasticButton'");
    view = finder.findRequiredView(source, R.id.likes_grid, "field 'likesView'");
    target.likesView = finder.castView(view, R.id.likes_grid, "field 'likesView'");
    // likesWrapper is bound separately from the grid because the holder toggles its visibility,
    // while the grid only receives the adapter.
    view = finder.findRequiredView(source, R.id.likes_wrapper, "field 'likesWrapper'");
    target.likesWrapper = finder.castView(view, R.id.likes_wrapper, "field 'likesWrapper'");
    view = finder.findRequiredView(source, R.id.more_action, "method 'showMoreAction'");
    // DebouncingOnClickListener ignores further clicks until the main thread handles its next
    // posted message, so a fast double tap does not toggle the slide twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showMoreAction();
      }
    });
  }

  @Override public void unbind(T target) {
    target.avatarImageView = null;
    target.nicknameTextView = null;
    target.contentTextView = null;
    target.qiniuImageView = null;
    target.timeTextView = null;
    target.deleteButton = null;
    target.elasticButton = null;
    target.likesView = null;
    target.likesWrapper = null;
  }
}
