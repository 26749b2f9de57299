package im.yon.playtask.controller.task;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

/**
 * Assigns the tag name and checkmark views of a row by id.
 */
public class TagSelectAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.controller.task.TagSelectAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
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
