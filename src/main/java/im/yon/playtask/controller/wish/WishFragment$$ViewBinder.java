/*
 * Binds the wish screen's views to a WishFragment. bind looks up the score and tag-header text
 * views by id and stores them in the fragment's fields. It also attaches click handlers that call
 * viewBill from the score view and selectTag from the tag wrapper. unbind clears both stored
 * fields.
 */
package im.yon.playtask.controller.wish;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class WishFragment$$ViewBinder<T extends im.yon.playtask.controller.wish.WishFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_score, "field 'userScore' and method 'viewBill'");
    target.userScore = finder.castView(view, R.id.user_score, "field 'userScore'");
    // DebouncingOnClickListener ignores a second click that arrives before the first one has been
    // handled, so a double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.viewBill();
      }
    });
    view = finder.findRequiredView(source, R.id.tag_header, "field 'tagTextView'");
    target.tagTextView = finder.castView(view, R.id.tag_header, "field 'tagTextView'");
    // The tag wrapper is looked up only to take the click; it is not stored on the fragment.
    view = finder.findRequiredView(source, R.id.tag_wrapper, "method 'selectTag'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectTag();
      }
    });
  }

  @Override public void unbind(T target) {
    target.userScore = null;
    target.tagTextView = null;
  }
}
