package im.yon.playtask.controller.dungeon;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

/**
 * Binds NewMemorialActivity's content field and image picker, and the picker's click handler.
 */
public class NewMemorialActivity$$ViewBinder<T extends NewMemorialActivity>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    target.contentEditText = finder.castView(finder.findRequiredView(source, R.id.content, "field 'contentEditText'"), R.id.content, "field 'contentEditText'");
    view = finder.findRequiredView(source, R.id.select_image, "field 'selectImageView' and method 'select'");
    target.selectImageView = finder.castView(view, R.id.select_image, "field 'selectImageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.select();
      }
    });
  }

  @Override public void unbind(T target) {
    target.contentEditText = null;
    target.selectImageView = null;
  }
}
