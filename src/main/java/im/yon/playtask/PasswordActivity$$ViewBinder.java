/*
 * Connects a PasswordActivity to its layout. bind looks up the old, new and confirm password views
 * by id and stores them in the target's fields, and it makes the done button call target.done().
 * unbind clears those three fields so the activity stops holding the views. The button's click
 * listener is left in place.
 */
package im.yon.playtask;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class PasswordActivity$$ViewBinder<T extends PasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names which field or method each required lookup serves.
    view = finder.findRequiredView(source, R.id.old_password, "field 'oldPasswordET'");
    target.oldPasswordET = finder.castView(view, R.id.old_password, "field 'oldPasswordET'");
    view = finder.findRequiredView(source, R.id.new_password, "field 'newPasswordET'");
    target.newPasswordET = finder.castView(view, R.id.new_password, "field 'newPasswordET'");
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordET'");
    target.confirmPasswordET = finder.castView(view, R.id.confirm_password, "field 'confirmPasswordET'");
    view = finder.findRequiredView(source, R.id.done, "method 'done'");
    // DebouncingOnClickListener ignores clicks that come right after an accepted one, so a fast
    // double tap runs done() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.done();
      }
    });
  }

  @Override public void unbind(T target) {
    target.oldPasswordET = null;
    target.newPasswordET = null;
    target.confirmPasswordET = null;
  }
}
