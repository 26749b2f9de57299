/*
 * Butter Knife binder for DungeonComplainActivity. bind finds the content field and the image view
 * by ID and assigns them to the target's fields, then wires clicks on the image and on the submit
 * view to select() and submit(). A required view missing from the layout makes the lookup throw.
 * unbind clears the two fields.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class DungeonComplainActivity$$ViewBinder<T extends DungeonComplainActivity>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    target.contentEditText = finder.castView(finder.findRequiredView(source, R.id.content, "field 'contentEditText'"), R.id.content, "field 'contentEditText'");
    view = finder.findRequiredView(source, R.id.select_image, "field 'selectImageView' and method 'select'");
    target.selectImageView = finder.castView(view, R.id.select_image, "field 'selectImageView'");
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a double tap calls select() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.select();
      }
    });
    view = finder.findRequiredView(source, R.id.submit, "method 'submit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submit();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.contentEditText = null;
    target.selectImageView = null;
  }
}
