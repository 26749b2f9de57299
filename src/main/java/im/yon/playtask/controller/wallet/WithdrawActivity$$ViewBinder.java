/*
 * Connects a WithdrawActivity to its inflated layout. bind looks up five required views by id,
 * casts each one to its field's type and stores it on the target. It then hooks the payment
 * AdapterView so that a selection calls the activity's onItemSelected with the position. unbind
 * clears those five fields afterwards.
 */
package im.yon.playtask.controller.wallet;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class WithdrawActivity$$ViewBinder<T extends im.yon.playtask.controller.wallet.WithdrawActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field in that error; castView checks that the view fits the field's type.
    view = finder.findRequiredView(source, R.id.header, "field 'headerTextView'");
    target.headerTextView = finder.castView(view, R.id.header, "field 'headerTextView'");
    view = finder.findRequiredView(source, R.id.footer, "field 'footerTextView'");
    target.footerTextView = finder.castView(view, R.id.footer, "field 'footerTextView'");
    view = finder.findRequiredView(source, R.id.amount, "field 'amountEditText'");
    target.amountEditText = finder.castView(view, R.id.amount, "field 'amountEditText'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameEditText'");
    target.nameEditText = finder.castView(view, R.id.name, "field 'nameEditText'");
    view = finder.findRequiredView(source, R.id.account, "field 'accountEditText'");
    target.accountEditText = finder.castView(view, R.id.account, "field 'accountEditText'");
    view = finder.findRequiredView(source, R.id.payment, "method 'onItemSelected'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is forwarded; parent, view and id are dropped.
        target.onItemSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the bound fields are nulled; the item-selected listener stays attached to the payment
    // view.
    target.headerTextView = null;
    target.footerTextView = null;
    target.amountEditText = null;
    target.nameEditText = null;
    target.accountEditText = null;
  }
}
