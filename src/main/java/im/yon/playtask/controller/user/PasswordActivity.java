/*
 * Lets the logged-in user change their password. done() checks the three fields locally, then
 * sends the old and new password with the user's sid on an IO thread and handles the reply on the
 * main thread. The subscription and progress dialog are shared by done(), the subscriber
 * callbacks, the dialog's cancel listener and onDestroy, and any of these may end them.
 * ButterKnife.bind in onCreate must run first so the fields are set.
 */
package im.yon.playtask.controller.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PasswordActivity extends AppCompatActivity {

    @Bind(R.id.old_password)
    EditText oldPasswordET;

    @Bind(R.id.new_password)
    EditText newPasswordET;

    @Bind(R.id.confirm_password)
    EditText confirmPasswordET;

    /**
     * Both stay null until the first done() passes validation, and each later submission replaces
     * them.
     */
    Subscription subscription;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover an activity that closes before any submission. Unsubscribing stops
        // callbacks from reaching a destroyed activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.done)
    public void done() {
        String oldPassword = oldPasswordET.getText().toString();
        String newPassword = newPasswordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();

        // Checks run in order and stop at the first failure with a toast: empty old password, then
        // empty new password, then a mismatch with the confirmation. An empty confirmation with a
        // non-empty new password counts as a mismatch.
        if ("".equals(oldPassword)) {
            ViewUtil.toast(this, "请输入原密码");
            return;
        } else if ("".equals(newPassword)) {
            ViewUtil.toast(this, "请输入新密码");
            return;
        } else if (!newPassword.equals(confirmPassword)) {
            ViewUtil.toast(this, "两次输入的密码不匹配");
            return;
        }

        // The dialog is assigned before subscribing so the callbacks can dismiss it. Those
        // callbacks run on the main thread, so they come after done() has shown the dialog.
        progressDialog = new ProgressDialog(this);
        subscription = API.user
                .changePassword(UserUtil.getLoggedUser().getSid(), oldPassword, newPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<Object>(this, true) {
                    @Override
                    public void next(Object object) {
                        ViewUtil.toast(PasswordActivity.this, getString(R.string.change_password_success));
                        finish();
                    }

                    @Override
                    public void error(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void completed() {
                        progressDialog.dismiss();
                    }
                });

        progressDialog.setMessage(getString(R.string.submitting));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog drops the request's callbacks, so no success toast or
                // finish() follows.
                subscription.unsubscribe();
            }
        });
        progressDialog.show();
    }
}
