/*
 * Wires the new-wish screen's views into the activity's fields and hooks up its click actions, so
 * the activity can read and fill the form. bind looks up each required view by id in the source,
 * casts it into the matching field, and attaches debounced click listeners that call selectTag and
 * done. unbind clears the five view fields afterwards.
 */
package im.yon.playtask.controller.wish;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class NewWishActivity$$ViewBinder<T extends im.yon.playtask.controller.wish.NewWishActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wish_title, "field 'wishTitle'");
    target.wishTitle = finder.castView(view, R.id.wish_title, "field 'wishTitle'");
    view = finder.findRequiredView(source, R.id.wish_score, "field 'wishScore'");
    target.wishScore = finder.castView(view, R.id.wish_score, "field 'wishScore'");
    view = finder.findRequiredView(source, R.id.wish_loop, "field 'wishLoop'");
    target.wishLoop = finder.castView(view, R.id.wish_loop, "field 'wishLoop'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
    // The tags view needs one lookup for two uses: it is stored in tagsTextView and also given the
    // click listener that opens tag selection.
    view = finder.findRequiredView(source, R.id.wish_tags, "field 'tagsTextView' and method 'selectTag'");
    target.tagsTextView = finder.castView(view, R.id.wish_tags, "field 'tagsTextView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectTag();
      }
    });
    // The done view is only a click target, so it is looked up but not kept in a field.
    view = finder.findRequiredView(source, R.id.done, "method 'done'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
  }

  /**
   * Only the view references are released; the activity's wish and tags are left as they are.
   */
  @Override
  public void unbind(T target) {
    target.wishTitle = null;
    target.wishScore = null;
    target.wishLoop = null;
    target.tips = null;
    target.tagsTextView = null;
  }
}
