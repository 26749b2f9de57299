/*
 * Signs a user in with account and password and records the session locally. login() checks that
 * both fields are non-empty, sends the request on an IO thread and shows a cancellable progress
 * dialog. A successful response stores the session id and user and finishes with RESULT_OK.
 * register() opens RegisterActivity for a result, and a successful registration fills the fields
 * with the returned credentials and logs in at once.
 */
package im.yon.playtask.controller.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.Session;
import im.yon.playtask.model.User;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;

import java.net.SocketTimeoutException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity {

    /**
     * The request code onActivityResult matches to recognise the register screen's result.
     */
    public static final int REGISTER_REQUEST_CODE = 0;

    @Bind(R.id.account)
    EditText accountET;

    @Bind(R.id.password)
    EditText passwordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.login)
    public void login() {
        final String account = accountET.getText().toString();
        String password = passwordET.getText().toString();

        // Only exactly empty text is rejected, so whitespace-only input is sent to the server. The
        // account is checked before the password, and a toast asks for whichever is missing first.
        if ("".equals(account)) {
            ViewUtil.toast(this, "请输入用户名 或 邮箱");
        } else if ("".equals(password)) {
            ViewUtil.toast(this, "请输入密码");
        } else {
            // The dialog is created before subscribing so the callbacks can dismiss it, and shown
            // only after, so its cancel listener can reach the subscription.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            final Subscription subscription = API.user.login(account, password, MainActivity.deviceToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<Session>>() {
                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A timeout gets its own message, and every other failure shows the
                            // generic network error.
                            if (e instanceof SocketTimeoutException) {
                                ViewUtil.toast(LoginActivity.this, getString(R.string.network_timeout));
                            } else {
                                ViewUtil.toast(LoginActivity.this, getString(R.string.network_error));
                            }
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onNext(Response<Session> sessionResponse) {
                            // alertError is called for every response, and only a successful one
                            // goes on to log the user in.
                            sessionResponse.alertError(LoginActivity.this);
                            if (sessionResponse.isSuccess()) {
                                UserUtil.setSessionId(sessionResponse.getData().getId());
                                // An existing local user with the same sid is reused; otherwise
                                // the user from the response is saved first, so the logged user is
                                // a stored one.
                                User user = User.getBySid(User.class, sessionResponse.getData().getUser().getSid());
                                if (user == null) {
                                    user = sessionResponse.getData().getUser();
                                    user.save();
                                }
                                UserUtil.setLoggedUser(user);

                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
            progressDialog.setMessage(getString(R.string.logging_in));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog unsubscribes, so a late response neither logs the user
                    // in nor closes the activity.
                    subscription.unsubscribe();
                }
            });
            progressDialog.show();
        }
    }

    @OnClick(R.id.forget_password)
    public void forgetPassword() {
        String forgetPassword = OnlineConfigAgent.getInstance().getConfigParams(this, "forgetPassword");
        // The help text comes from online config, and an empty value falls back to a built-in
        // message.
        if ("".equals(forgetPassword)) {
            forgetPassword = "暂时还没有实现该功能, "
                    + "麻烦您关注微信公众号 PlayTask 并联系客服来找回密码, "
                    + "抱歉!";
        }

        AlertFragment alertFragment = new AlertFragment();
        alertFragment.setTitle("忘记密码？");
        alertFragment.setMessage(forgetPassword);
        alertFragment.show(getSupportFragmentManager(), "forget_password");
    }

    @OnClick(R.id.register)
    public void register() {
        startActivityForResult(new Intent(this, RegisterActivity.class), REGISTER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only for a successful register result. The returned account and password
        // fill the fields, and login() runs as if the button had been pressed.
        if (requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
            String account = data.getStringExtra("account");
            String password = data.getStringExtra("password");

            accountET.setText(account);
            passwordET.setText(password);

            login();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
