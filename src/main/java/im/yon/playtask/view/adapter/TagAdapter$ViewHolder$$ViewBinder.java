/*
 * Binds the tag label and checkmark views of a tag row into a TagAdapter.ViewHolder, failing if
 * either id is absent from the layout. unbind sets both fields back to null so the holder drops
 * its view references.
 */
package im.yon.playtask.view.adapter;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class TagAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.TagAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tag_item, "field 'textView'");
    target.textView = finder.castView(view, R.id.tag_item, "field 'textView'");
    view = finder.findRequiredView(source, R.id.checkmark, "field 'checkmarkImageView'");
    target.checkmarkImageView = finder.castView(view, R.id.checkmark, "field 'checkmarkImageView'");
  }

  @Override public void unbind(T target) {
    target.textView = null;
    target.checkmarkImageView = null;
  }
}
