/*
 * Connects MemorialActivity's comment bar and list to the views of its content layout. bind looks
 * up each required view by id, casts it into the target's field and wires the send button to
 * sendComment through a debouncing click listener. unbind nulls the same four fields, so the
 * activity's views are no longer referenced.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class MemorialActivity$$ViewBinder<T extends im.yon.playtask.controller.dungeon.MemorialActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the quoted field, when the id is missing from the bound
    // view, so every id here must exist in the activity's layout.
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.comment_content, "field 'commentEditText'");
    target.commentEditText = finder.castView(view, R.id.comment_content, "field 'commentEditText'");
    view = finder.findRequiredView(source, R.id.comment_send, "field 'commentButton' and method 'sendComment'");
    target.commentButton = finder.castView(view, R.id.comment_send, "field 'commentButton'");
    // The listener goes on the same view that was just cast into commentButton, so that one button
    // both fills the field and triggers the send.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.sendComment();
      }
    });
    view = finder.findRequiredView(source, R.id.comment_activity_indicator, "field 'commentActivityIndicator'");
    target.commentActivityIndicator = finder.castView(view, R.id.comment_activity_indicator, "field 'commentActivityIndicator'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.commentEditText = null;
    target.commentButton = null;
    target.commentActivityIndicator = null;
  }
}
