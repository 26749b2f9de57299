/*
 * Fills a bill header holder's day text view from the day_view id in the inflated header, failing
 * if that view is absent; unbind nulls it.
 */
package im.yon.playtask.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class BillAdapter$HeaderViewHolder$$ViewBinder<T extends im.yon.playtask.adapter.BillAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.day_view, "field 'dayTextView'");
    target.dayTextView = finder.castView(view, R.id.day_view, "field 'dayTextView'");
  }

  @Override public void unbind(T target) {
    target.dayTextView = null;
  }
}
