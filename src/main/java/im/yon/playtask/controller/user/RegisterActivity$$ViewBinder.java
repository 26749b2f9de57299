/*
 * Binds RegisterActivity's four text fields and its register button to views looked up by id as
 * required views. Each view is cast into the matching field on the target. The button gets a
 * debouncing click listener that calls register(). unbind nulls only the four fields; the click
 * listener stays on the button.
 */
package im.yon.playtask.controller.user;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class RegisterActivity$$ViewBinder<T extends RegisterActivity>
  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.account, "field 'accountET'");
    target.accountET = finder.castView(view, R.id.account, "field 'accountET'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailET'");
    target.emailET = finder.castView(view, R.id.email, "field 'emailET'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordET'");
    target.passwordET = finder.castView(view, R.id.password, "field 'passwordET'");
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordET'");
    target.confirmPasswordET = finder.castView(view, R.id.confirm_password, "field 'confirmPasswordET'");
    view = finder.findRequiredView(source, R.id.register, "method 'register'");
    // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick, so a
    // quick double tap does not start two registrations.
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
