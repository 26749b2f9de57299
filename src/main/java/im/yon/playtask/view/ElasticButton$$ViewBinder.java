/*
 * Connects an ElasticButton to its inflated layout. It looks up the like label by id and stores it
 * in the target, and routes the like and comment buttons to the target's like() and comment()
 * through debouncing click listeners. unbind clears only the label field and leaves the click
 * listeners on the buttons.
 */
package im.yon.playtask.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class ElasticButton$$ViewBinder<T extends ElasticButton>
    implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the member in the error that is raised when no view has this id.
    view = finder.findRequiredView(source, R.id.like_text_view, "field 'likeTextView'");
    target.likeTextView = (TextView) finder.castView(view, R.id.like_text_view, "field 'likeTextView'");
    view = finder.findRequiredView(source, R.id.like_button, "method 'like'");
    // The debouncing listener collapses rapid repeated taps into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.like();
      }
    });
    view = finder.findRequiredView(source, R.id.comment_button, "method 'comment'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.comment();
      }
    });
  }

  @Override public void unbind(T target) {
    target.likeTextView = null;
  }
}
