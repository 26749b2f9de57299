/*
 * Fills a BalanceDetailAdapter.ViewHolder with the four text views of a balance row: title, date,
 * amount and status. It looks each one up by id in the source view and casts it to TextView.
 * unbind sets the same four fields back to null. BalanceDetailAdapter reaches this class through
 * ButterKnife.bind(viewHolder, view).
 */
package im.yon.playtask.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class BalanceDetailAdapter$ViewHolder$$ViewBinder<T extends BalanceDetailAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup raises an error that names the field if its id is not found in the row layout.
    view = finder.findRequiredView(source, R.id.balance_title, "field 'titleTextView'");
    target.titleTextView = (TextView) finder.castView(view, R.id.balance_title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.balance_date, "field 'dateTextView'");
    target.dateTextView = (TextView) finder.castView(view, R.id.balance_date, "field 'dateTextView'");
    view = finder.findRequiredView(source, R.id.balance_amount, "field 'amountTextView'");
    target.amountTextView = (TextView) finder.castView(view, R.id.balance_amount, "field 'amountTextView'");
    view = finder.findRequiredView(source, R.id.balance_status, "field 'statusTextView'");
    target.statusTextView = (TextView) finder.castView(view, R.id.balance_status, "field 'statusTextView'");
  }

  @Override public void unbind(T target) {
    target.titleTextView = null;
    target.dateTextView = null;
    target.amountTextView = null;
    target.statusTextView = null;
  }
}
