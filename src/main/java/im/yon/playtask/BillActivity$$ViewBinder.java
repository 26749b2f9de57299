/*
 * Wires BillActivity's views to its fields and click handlers. bind looks up the date label and
 * the previous and next buttons by id and stores them in the target. Clicks on the two buttons go
 * to previous() and next() through debouncing listeners, and unbind clears the three fields.
 */
package im.yon.playtask;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class BillActivity$$ViewBinder<T extends BillActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Required lookups throw if the id is absent from the layout, and the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.date, "field 'dateView'");
    target.dateView = finder.castView(view, R.id.date, "field 'dateView'");
    view = finder.findRequiredView(source, R.id.previous, "field 'previousButton' and method 'previous'");
    target.previousButton = finder.castView(view, R.id.previous, "field 'previousButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.previous();
      }
    });
    view = finder.findRequiredView(source, R.id.next, "field 'nextButton' and method 'next'");
    target.nextButton = finder.castView(view, R.id.next, "field 'nextButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override public void unbind(T target) {
    target.dateView = null;
    target.previousButton = null;
    target.nextButton = null;
  }
}
