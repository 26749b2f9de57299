/*
 * Screen for withdrawing wallet balance to a payout account. onCreate shows the balance, floored
 * at zero, and a tips text. It also registers a local receiver that turns an incoming WeChat auth
 * code into an open id for the account field. Picking a payment type sets the method; any entry
 * but the first also sends a WeChat auth request and locks the account field. The bar button
 * validates the form, submits the amount in cents on an IO thread, and on completion deducts it
 * from the current user, saves the user and closes the screen.
 */
package im.yon.playtask.controller.wallet;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnItemSelected;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.Application;
import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.util.FormatUtil;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WithdrawActivity extends AppCompatActivity {

    @Bind(R.id.header)
    TextView headerTextView;

    @Bind(R.id.footer)
    TextView footerTextView;

    @Bind(R.id.amount)
    EditText amountEditText;

    @Bind(R.id.name)
    EditText nameEditText;

    @Bind(R.id.account)
    EditText accountEditText;

    public static final int ALIPAY_METHOD = 0;
    public static final int WECHAT_METHOD = 1;

    /**
     * Defaults to ALIPAY_METHOD, the same value onItemSelected sets for position 0.
     */
    int method = ALIPAY_METHOD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // Must follow setContentView so the bound views exist; every view field used below is
        // filled here.
        ButterKnife.bind(this);

        // A negative stored balance is shown as zero.
        int balance = Math.max(UserUtil.getCurrentUser().getBalance(), 0);
        String headerTitle = getString(R.string.activity_withdraw_available_balance) + FormatUtil.toMoney(balance);
        headerTextView.setText(headerTitle);

        String withdrawTips = OnlineConfigAgent.getInstance().getConfigParams(this, "withdrawTips");
        // A missing or empty online parameter falls back to the bundled default tips.
        if (withdrawTips == null || withdrawTips.equals("")) withdrawTips = getString(R.string.activity_withdraw_default_tips);
        footerTextView.setText(withdrawTips);

        // Resolves the WeChat auth code into the open id used as the withdraw account
        wechatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String accessCode = intent.getStringExtra("wechat_aceess_code");
                ProgressDialog progressDialog = new ProgressDialog(WithdrawActivity.this);
                // The resolved open id fills the account field on the main thread, and the dialog
                // closes on error or on completion.
                Subscription subscription = API.user.getWechatOpenId(accessCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiSubscriber<String>(WithdrawActivity.this, true) {
                    @Override
                    public void next(String data) {
                        accountEditText.setText(data);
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
                // The dialog is configured after subscribing because its cancel listener needs the
                // Subscription object.
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setOnCancelListener(dialog -> subscription.unsubscribe());
                progressDialog.show();
            }
        };
        // Paired with the unregister in onDestroy, so the receiver stays registered for the whole
        // life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(wechatReceiver, new IntentFilter(Config.Broadcast.WECHAT_CODE));
    }

    BroadcastReceiver wechatReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yn_bar_button, menu);
        menu.findItem(R.id.bar_button).setTitle(R.string.activity_withdraw_sumbit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item goes to the default handling; every path below returns true.
        if (item.getItemId() != R.id.bar_button) return super.onOptionsItemSelected(item);

        double amountDbl;
        try {
            // Blank or non-numeric input throws here, and the only result is a toast.
            amountDbl = Double.parseDouble(amountEditText.getText().toString());
        }
        catch (NumberFormatException e) {
            ViewUtil.toast(this, R.string.activity_withdraw_alert_amount);
            return true;
        }
        // Amount in cents
        int amount = (int)Math.round(amountDbl * 100.);

        // amount is in cents: for input 12.34, the product with 100 lands near 1234 in floating
        // point and rounding gives exactly 1234. It is compared with the balance first, so an
        // overdraw is reported before a non-positive amount.
        if (amount > UserUtil.getCurrentUser().getBalance()) {
            ViewUtil.toast(this, R.string.activity_withdraw_alert_balance_not_enough);
            return true;
        }

        // Catches zero and negative amounts, including input such as 0.004, which rounds to 0
        // cents.
        if (amount <= 0) {
            ViewUtil.toast(this, R.string.activity_withdraw_alert_balance_below_zero);
            return true;
        }

        String name = nameEditText.getText().toString();
        // Only an exactly empty string is rejected; whitespace passes.
        if ("".equals(name)) {
            ViewUtil.toast(this, R.string.activity_withdraw_alert_name_empty);
            return true;
        }

        String account = accountEditText.getText().toString();
        if ("".equals(account)) {
            ViewUtil.toast(this, R.string.activity_withdraw_alert_account_empty);
            return true;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);

        User currentUser = UserUtil.getCurrentUser();
        // The Boolean result is ignored; success is handled in completed, which subtracts the
        // amount from the current user object and saves it.
        Subscription subscription = API.wallet.createWithdraw(currentUser.getSid(), account, name, amount, method).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiSubscriber<Boolean>(this, true) {
            @Override
            public void next(Boolean data) {
            }

            @Override
            public void error(Throwable e) {
                progressDialog.dismiss();
            }

            @Override
            public void completed() {
                progressDialog.dismiss();
                currentUser.setBalance(currentUser.getBalance() - amount);
                currentUser.save();
                ViewUtil.toast(WithdrawActivity.this, R.string.activity_withdraw_submit_success);
                WithdrawActivity.this.finish();
            }
        });
        progressDialog.setMessage(getString(R.string.please_wait));
        // Cancelling the dialog unsubscribes, so completed does not run and the local balance
        // stays unchanged.
        progressDialog.setOnCancelListener(dialog -> subscription.unsubscribe());
        progressDialog.show();

        return true;
    }


    @OnItemSelected(R.id.payment)
    public void onItemSelected(int position) {
        // Cleared on every change so that an account entered for one method is not submitted under
        // the other.
        accountEditText.setText("");
        // Position 0 takes a typed account; any other position switches to the WeChat path.
        if (position == 0) {
            accountEditText.setTransformationMethod(null);
            accountEditText.setHint(R.string.activity_withdraw_alipay_hint);
            accountEditText.setEnabled(true);
            method = ALIPAY_METHOD;
        }
        else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // wechatReceiver listens for Config.Broadcast.WECHAT_CODE and fills this field with
            // the resolved open id.
            Application.getWechat().sendReq(req);

            // Masked and disabled so the user cannot edit it; setText from the receiver still
            // works on a disabled field.
            accountEditText.setTransformationMethod(new PasswordTransformationMethod());
            accountEditText.setHint(R.string.activity_withdraw_wechat_hint);
            accountEditText.setEnabled(false);
            method = WECHAT_METHOD;

        }
    }
}
