/*
 * Wires the three password fields and the done button of a PasswordActivity to views looked up in
 * the given source, and clears the fields again on unbind. bind must run before the activity reads
 * its fields, and it fails if any of the four ids is missing.
 */
package im.yon.playtask.controller.user;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class PasswordActivity$$ViewBinder<T extends PasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.old_password, "field 'oldPasswordET'");
    target.oldPasswordET = finder.castView(view, R.id.old_password, "field 'oldPasswordET'");
    view = finder.findRequiredView(source, R.id.new_password, "field 'newPasswordET'");
    target.newPasswordET = finder.castView(view, R.id.new_password, "field 'newPasswordET'");
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordET'");
    target.confirmPasswordET = finder.castView(view, R.id.confirm_password, "field 'confirmPasswordET'");
    view = finder.findRequiredView(source, R.id.done, "method 'done'");
    // The debouncing listener turns taps that arrive together into one call to done(), so one
    // burst of taps starts only one submission.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.done();
      }
    });
  }

  /**
   * Only the three fields are cleared here; the click listener set in bind stays on the done view.
   */
  @Override public void unbind(T target) {
    target.oldPasswordET = null;
    target.newPasswordET = null;
    target.confirmPasswordET = null;
  }
}
