/*
 * Copies the activity's seven layout views into its fields and clears them again. bind finds each
 * view by id in source with findRequiredView, then casts it to the field's type with castView,
 * passing a field description for error messages; unbind nulls the same seven fields.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonActivity$$ViewBinder<T extends im.yon.playtask.controller.dungeon.DungeonActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout that lacks one of these ids fails here with an exception
   * instead of leaving a field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.empty_view, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.comment_wrapper, "field 'commentWrapper'");
    target.commentWrapper = finder.castView(view, R.id.comment_wrapper, "field 'commentWrapper'");
    view = finder.findRequiredView(source, R.id.comment_content, "field 'commentEditText'");
    target.commentEditText = finder.castView(view, R.id.comment_content, "field 'commentEditText'");
    view = finder.findRequiredView(source, R.id.comment_send, "field 'commentButton'");
    target.commentButton = finder.castView(view, R.id.comment_send, "field 'commentButton'");
    view = finder.findRequiredView(source, R.id.comment_activity_indicator, "field 'commentActivityIndicator'");
    target.commentActivityIndicator = finder.castView(view, R.id.comment_activity_indicator, "field 'commentActivityIndicator'");
  }

  /**
   * Clears the fields that bind set, so the target no longer holds the views; the target's code
   * that runs after this sees null views.
   */
  @Override public void unbind(T target) {
    target.swipeRefreshLayout = null;
    target.listView = null;
    target.emptyView = null;
    target.commentWrapper = null;
    target.commentEditText = null;
    target.commentButton = null;
    target.commentActivityIndicator = null;
  }
}
