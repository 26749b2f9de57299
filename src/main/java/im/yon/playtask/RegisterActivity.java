/*
 * Lets a new user create an account. onCreate inflates the layout and binds the four input fields.
 * register() runs when the register button is clicked: it checks the inputs, then sends the
 * registration on an IO thread and handles the reply on the main thread, with a progress dialog
 * showing meanwhile. On success it hands the account name and password back to the calling
 * activity as a RESULT_OK result and finishes. The subscription is kept in a field so that both
 * cancelling the dialog and onDestroy can stop the request.
 */
package im.yon.playtask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.model.User;
import im.yon.playtask.util.ViewUtil;

import java.net.SocketTimeoutException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends AppCompatActivity {

    @Bind(R.id.account)
    EditText accountET;
    @Bind(R.id.email)
    EditText emailET;
    @Bind(R.id.password)
    EditText passwordET;
    @Bind(R.id.confirm_password)
    EditText confirmPasswordET;

    /**
     * Null until the first valid submission. Each new submission overwrites it, so onDestroy stops
     * only the latest request.
     */
    private Subscription registerSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.register)
    public void register() {
        final String account = accountET.getText().toString();
        final String email = emailET.getText().toString();
        final String password = passwordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();
        // The checks run in order and only the first failure is shown: empty account, then empty
        // email, then empty password, then a password mismatch. An empty confirm field with a
        // non-empty password counts as a mismatch.
        if ("".equals(account))
            ViewUtil.toast(this, "请输入用户名");
        else if ("".equals(email))
            ViewUtil.toast(this, "请输入邮箱");
        else if ("".equals(password))
            ViewUtil.toast(this, "请输入密码");
        else if (!password.equals(confirmPassword))
            ViewUtil.toast(this, "两次输入的密码不匹配");
        else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            // The request starts when subscribe is called. The dialog is set up and shown right
            // after that.
            registerSubscription = API.user.register(account, email, password)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<User>>() {
                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A timeout gets its own message, and any other error shows the
                            // generic network message. The dialog is dismissed in either case.
                            if (e instanceof SocketTimeoutException) {
                                ViewUtil.toast(RegisterActivity.this, getString(R.string.network_timeout));
                            } else {
                                ViewUtil.toast(RegisterActivity.this, getString(R.string.network_error));
                            }
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onNext(Response<User> userResponse) {
                            // alertError is called for every response. Only a successful response
                            // sets a result and finishes the activity.
                            userResponse.alertError(RegisterActivity.this);
                            if (userResponse.isSuccess()) {
                                Intent data = new Intent();
                                // The caller reads the new credentials from the "account" and
                                // "password" extras. Both values are the exact text that was sent.
                                data.putExtra("account", account);
                                data.putExtra("password", password);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    });
            progressDialog.setMessage(getString(R.string.registering));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // This reads the field when the dialog is cancelled, so it stops whichever
                    // request the field holds at that moment.
                    registerSubscription.unsubscribe();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check is needed because the activity can be destroyed before any valid submission
        // has set the field.
        if (registerSubscription != null) {
            registerSubscription.unsubscribe();
        }
    }

}
