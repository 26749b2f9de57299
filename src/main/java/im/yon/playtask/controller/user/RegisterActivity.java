/*
 * Collects account, email and password input, checks it locally, and sends a registration request,
 * returning the credentials to the calling activity on success. register() runs the checks in
 * order and toasts only the first failure. Once all checks pass, it creates a progress dialog,
 * subscribes to the request on the IO scheduler with callbacks on the main thread, and then shows
 * the dialog. The subscription and dialog are kept in fields so that onDestroy and cancelling the
 * dialog can stop the request and close the dialog.
 */
package im.yon.playtask.controller.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.User;
import im.yon.playtask.util.ViewUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends AppCompatActivity {

    @Bind(R.id.account) EditText accountET;
    @Bind(R.id.email) EditText emailET;
    @Bind(R.id.password) EditText passwordET;
    @Bind(R.id.confirm_password) EditText confirmPasswordET;

    Subscription subscription;
    ProgressDialog progressDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Both fields stay null until register() gets past validation, so the null checks are
        // needed when the screen closes before any attempt.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.register) public void register() {
        String account = accountET.getText().toString();
        String email = emailET.getText().toString();
        String password = passwordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();

        if ("".equals(account)) {
            ViewUtil.toast(this, "请输入用户名");
        } else if ("".equals(email)) {
            ViewUtil.toast(this, "请输入邮箱");
        } else if ("".equals(password)) {
            ViewUtil.toast(this, "请输入密码");
        } else if (!password.equals(confirmPassword)) {
            ViewUtil.toast(this, "两次输入的密码不匹配");
        } else {
            // Created before subscribing because the error and completed callbacks dismiss this
            // same dialog.
            progressDialog = new ProgressDialog(this);
            subscription = API.user.register(account, email, password)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<User>(this, true) {
                        @Override public void next(User user) {
                            // The result carries the typed account and password, not the returned
                            // User.
                            Intent data = new Intent();
                            data.putExtra("account", account);
                            data.putExtra("password", password);
                            setResult(RESULT_OK, data);
                            finish();
                        }

                        @Override public void error(Throwable e) {
                            progressDialog.dismiss();
                        }

                        @Override public void completed() {
                            progressDialog.dismiss();
                        }
                    });
            // The dialog is shown only after subscribe has returned, so the cancel listener below
            // always has a non-null subscription to stop.
            progressDialog.setMessage(getString(R.string.registering));
            // Cancelling unsubscribes, so none of the callbacks run afterwards and the activity
            // stays open.
            progressDialog.setOnCancelListener(dialog -> subscription.unsubscribe());
            progressDialog.show();
        }
    }

}
