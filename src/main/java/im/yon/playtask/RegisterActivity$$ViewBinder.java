/*
 * Connects a RegisterActivity to its layout. bind looks up the account, email, password and
 * confirm password views by id and stores them in the target's fields, and it makes the register
 * button call target.register(). unbind clears those four fields so the activity stops holding the
 * views. The button's listener stays attached.
 */
package im.yon.playtask;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class RegisterActivity$$ViewBinder<T extends RegisterActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names which field or method each required lookup is for.
    view = finder.findRequiredView(source, R.id.account, "field 'accountET'");
    target.accountET = finder.castView(view, R.id.account, "field 'accountET'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailET'");
    target.emailET = finder.castView(view, R.id.email, "field 'emailET'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordET'");
    target.passwordET = finder.castView(view, R.id.password, "field 'passwordET'");
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordET'");
    target.confirmPasswordET = finder.castView(view, R.id.confirm_password, "field 'confirmPasswordET'");
    view = finder.findRequiredView(source, R.id.register, "method 'register'");
    // The debouncing listener ignores a click that comes right after an accepted one, so a fast
    // double tap does not send two registrations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.register();
      }
    });
  }

  @Override public void unbind(T target) {
    target.accountET = null;
    target.emailET = null;
    target.passwordET = null;
    target.confirmPasswordET = null;
  }
}
