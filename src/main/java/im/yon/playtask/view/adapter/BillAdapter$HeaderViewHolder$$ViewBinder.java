/*
 * Stores the day text view from a bill header layout in a HeaderViewHolder, looked up by id, and
 * clears it on unbind. BillAdapter.getHeaderView reaches this class through ButterKnife.bind.
 */
package im.yon.playtask.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class BillAdapter$HeaderViewHolder$$ViewBinder<T extends BillAdapter.HeaderViewHolder>
    implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.day_view, "field 'dayTextView'");
    target.dayTextView = (TextView) finder.castView(view, R.id.day_view, "field 'dayTextView'");
  }

  @Override public void unbind(T target) {
    target.dayTextView = null;
  }
}
