/*
 * Binds the name text and checkmark views of a taggable row into a TagEditorAdapter.ViewHolder,
 * failing if either id is absent from the layout. unbind sets both fields back to null so the
 * holder no longer holds the views.
 */
package im.yon.playtask.view.adapter;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class TagEditorAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.TagEditorAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.taggable_name, "field 'taggableNameTextView'");
    target.taggableNameTextView = finder.castView(view, R.id.taggable_name, "field 'taggableNameTextView'");
    view = finder.findRequiredView(source, R.id.checkmark, "field 'checkmark'");
    target.checkmark = finder.castView(view, R.id.checkmark, "field 'checkmark'");
  }

  @Override public void unbind(T target) {
    target.taggableNameTextView = null;
    target.checkmark = null;
  }
}
