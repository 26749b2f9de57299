/*
 * Lets a logged-in user change their password. onCreate inflates the layout and binds the three
 * input fields. done() runs when the done button is clicked: it checks the inputs, then sends a
 * change request for the logged-in user's sid on an IO thread and handles the reply on the main
 * thread. A progress dialog stays up while the request runs, and cancelling the dialog
 * unsubscribes so no later result is handled. A successful response shows a success message and
 * closes the activity.
 */
package im.yon.playtask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;

import java.net.SocketTimeoutException;

import rx.Subscriber;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.done)
    public void done() {
        final String oldPassword = oldPasswordET.getText().toString();
        final String newPassword = newPasswordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();
        // The checks run in order and only the first failure is shown: empty old password, then
        // empty new password, then a mismatch. An empty confirm field with a non-empty new
        // password counts as a mismatch.
        if ("".equals(oldPassword))
            ViewUtil.toast(this, "请输入原密码");
        else if ("".equals(newPassword))
            ViewUtil.toast(this, "请输入新密码");
        else if (!newPassword.equals(confirmPassword))
            ViewUtil.toast(this, "两次输入的密码不匹配");
        else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            // The request starts as soon as subscribe is called, before the dialog is set up. The
            // Subscription is kept so that the cancel listener below can stop it.
            final Subscription subscription = API.user.changePassword(UserUtil.getLoggedUser().getSid(),
                    oldPassword, newPassword)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<Object>>() {
                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A timeout gets its own message, and any other error shows the
                            // generic network message. The dialog is dismissed in both cases.
                            if (e instanceof SocketTimeoutException) {
                                ViewUtil.toast(PasswordActivity.this, getString(R.string.network_timeout));
                            } else {
                                ViewUtil.toast(PasswordActivity.this, getString(R.string.network_error));
                            }
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onNext(Response<Object> userResponse) {
                            // alertError is called for every response. Only a successful response
                            // also shows the success toast and finishes the activity.
                            userResponse.alertError(PasswordActivity.this);
                            if (userResponse.isSuccess()) {
                                ViewUtil.toast(PasswordActivity.this, getString(R.string.change_password_success));
                                finish();
                            }
                        }
                    });
            progressDialog.setMessage(getString(R.string.submitting));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After unsubscribing, the callbacks receive nothing more, so a cancelled
                    // request cannot close the activity later.
                    subscription.unsubscribe();
                }
            });
            progressDialog.show();
        }
    }

}
