/*
 * Drives the profile, password, wallet and withdraw screens reached from the More list of a
 * freshly launched MainActivity. Results are checked on screen, in UserUtil's current user and on
 * the AppHost server. logIn seeds a server account with a balance and then logs in through the
 * app; each test calls it first. login posts straight to the server's sessions endpoint, outside
 * the app, to probe which password is accepted. Several tests end by destroying a screen while its
 * request is pending and checking that its dialog is no longer showing.
 */
package im.yon.playtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import im.yon.playtask.api.API;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.user.CropperActivity;
import im.yon.playtask.controller.user.PasswordActivity;
import im.yon.playtask.controller.user.PersonalActivity;
import im.yon.playtask.controller.wallet.BalanceDetailActivity;
import im.yon.playtask.controller.wallet.WalletActivity;
import im.yon.playtask.controller.wallet.WithdrawActivity;
import im.yon.playtask.model.BalanceDetail;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.returnResult;
import static im.yon.playtask.AppHost.server;
import static im.yon.playtask.AppHost.tapCell;
import static im.yon.playtask.AppHost.type;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-25: profile, password, wallet and withdraw, from the More tab, logged in against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileWalletTest {
    /**
     * Relaunched by setUp after AppHost.reset, so no screen carries over between tests.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        main = AppHost.launch().get();
    }

    /**
     * The balance is in cents: 1000 is shown as 10.00 and 5000 as 50.00.
     */
    void logIn(String account, int balance) throws Exception {
        server.addUser(account, account + "@mail.example", "pw");
        server.setBalance(account, balance);
        AppHost.logIn(main, account, "pw");
    }

    /**
     * Returns the "status" field of a raw login response. These tests treat 0 as accepted and 200
     * or more as refused.
     */
    static int login(String account, String password) throws Exception {
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "sessions")
                .post(new FormBody.Builder().add("account", account).add("password", password).build()).build()).execute()) {
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().get("status").getAsInt();
        }
    }

    @Test
    public void profileChangesNicknameAndAvatar() throws Exception {
        logIn("gus", 0);
        // Section 1, cell 0 of the More list opens PersonalActivity.
        tapCell(AppHost.moreList(main), 1, 0);
        ActivityController<PersonalActivity> personalScreen = opened(main, PersonalActivity.class);
        PersonalActivity personal = personalScreen.get();
        ListView list = (ListView) personal.findViewById(R.id.list_view);

        // Section 0, cell 1 is the nickname row; the first EditText in its dialog receives the new
        // name.
        tapCell(list, 0, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = AppHost.find(alert.getWindow().getDecorView(), EditText.class, null);
        input.setText("小古");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The local user changes only once the update has gone through, so the wait comes before
        // the list is read.
        waitFor("nickname", () -> "小古".equals(UserUtil.getCurrentUser().getNickname()));
        assertTrue(AppHost.texts(list).contains("小古"));

        // A 300×200 PNG written to the cache directory is the file handed back as the picked
        // image.
        File picked = new File(personal.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        tapCell(list, 0, 0);
        // Consumes the picker intent, so the next opened call finds the cropper launch.
        shadowOf(personal).getNextStartedActivity();
        // the profile is recreated (turned, or reclaimed) while the picker is open
        personalScreen.recreate();
        // The result must go to the recreated instance, which shows that the avatar request code
        // still matches after recreation.
        personal = personalScreen.get();
        shadowOf(personal).callOnActivityResult(PersonalActivity.AVATAR_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        CropperActivity cropper = opened(personal, CropperActivity.class).get();
        shadowOf(cropper).clickMenuItem(R.id.bar_button);
        // Passes the cropper's result back to the profile, whose upload produces a URL containing
        // "/files/u".
        returnResult(personal, cropper);
        waitFor("avatar", () -> UserUtil.getCurrentUser().getAvatarUrl().contains("/files/u"));

        String avatar = UserUtil.getCurrentUser().getAvatarUrl();
        // Reads the user back from the server by sid to prove both changes were stored remotely,
        // not only locally.
        im.yon.playtask.model.User remote = API.user.getUser(UserUtil.getCurrentUser().getSid()).toBlocking().first().getData();
        assertEquals(avatar, remote.getAvatarUrl());
        assertEquals("小古", remote.getNickname());

        // left mid-request (turned, say): the screen takes its dialog with it
        tapCell((ListView) personal.findViewById(R.id.list_view), 0, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        personalScreen.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changePasswordRefusesWrongOldOne() throws Exception {
        logIn("hal", 0);
        tapCell(AppHost.moreList(main), 1, 0);
        PersonalActivity personal = opened(main, PersonalActivity.class).get();
        // Section 1, cell 0 of the profile list opens PasswordActivity.
        tapCell((ListView) personal.findViewById(R.id.list_view), 1, 0);
        PasswordActivity password = opened(personal, PasswordActivity.class).get();

        type(password, R.id.old_password, "wrong");
        type(password, R.id.new_password, "new-pw");
        type(password, R.id.confirm_password, "new-pw");
        password.findViewById(R.id.done).performClick();
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertFalse(password.isFinishing());
        // Status 0 for the old password shows the refused attempt left the server unchanged.
        assertEquals(0, login("hal", "pw"));

        // Runs the work left by the refused attempt before the retry.
        ShadowLooper.idleMainLooper();
        // Only the old password is retyped; the new and confirm fields still hold "new-pw".
        type(password, R.id.old_password, "pw");
        password.findViewById(R.id.done).performClick();
        waitFor("change", password::isFinishing);
        // After the change, the old password is refused and the new one is accepted.
        assertTrue(login("hal", "pw") >= 200);
        assertEquals(0, login("hal", "new-pw"));

        // left mid-request (turned, say): the screen takes its dialog with it
        tapCell((ListView) personal.findViewById(R.id.list_view), 1, 0);
        // This second screen reverses the change but is destroyed right after the click, while its
        // request is still pending.
        ActivityController<PasswordActivity> again = opened(personal, PasswordActivity.class);
        type(again.get(), R.id.old_password, "new-pw");
        type(again.get(), R.id.new_password, "pw");
        type(again.get(), R.id.confirm_password, "pw");
        again.get().findViewById(R.id.done).performClick();
        again.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void walletShowsBalanceAndPagesDetails() throws Exception {
        logIn("ivy", 5000);
        long sid = UserUtil.getLoggedUser().getSid();
        // Twenty-five API withdrawals of 1 to 25 cents make a detail history longer than one page.
        for (int i = 1; i <= 25; i++) {
            assertTrue(API.wallet.createWithdraw(sid, "ivy@alipay.example", "艾薇", i, 0).toBlocking().first().isSuccess());
            // The pause keeps creation times distinct, so the newest-first order is fixed: 25
            // first, 1 last.
            Thread.sleep(2);
        }
        // Section 1, cell 1 of the More list opens WalletActivity.
        tapCell(AppHost.moreList(main), 1, 1);
        WalletActivity wallet = opened(main, WalletActivity.class).get();
        assertTrue(AppHost.texts(wallet.findViewById(R.id.list_view)).contains("50.00"));

        tapCell((ListView) wallet.findViewById(R.id.list_view), 0, 0);
        BalanceDetailActivity details = opened(wallet, BalanceDetailActivity.class).get();
        ListView list = (ListView) details.findViewById(R.id.list_view);
        // A short list may already have fetched the next page by layout, so scrolling to the end
        // loads it at most once.
        waitFor("first page", () -> list.getAdapter().getCount() >= 20 + 1);
        // The adapter counts one row beyond the records, so the first page of 20 gives 21.
        // Scrolling with first 15 and 6 visible reaches row 21 of 21 and loads the remaining 5,
        // for 26 rows.
        shadowOf(list).getOnScrollListener().onScroll(list, 15, 6, 21);
        waitFor("second page", () -> list.getAdapter().getCount() == 25 + 1);
        // Scrolling to the end again (20 + 6 = 26) must not fetch more, so the count stays 26.
        shadowOf(list).getOnScrollListener().onScroll(list, 20, 6, 26);
        ShadowLooper.idleMainLooper();
        assertEquals(25 + 1, list.getAdapter().getCount());
        for (int i = 0; i < 25; i++) {
            // Row i holds the withdrawal of 25 - i cents as a negative amount: row 0 is -25 and
            // row 24 is -1.
            assertEquals(-(25 - i), ((BalanceDetail) list.getAdapter().getItem(i)).getAmount());
        }
    }

    /**
     * Goes through the wallet list's section 0, cell 1; the test must already be logged in.
     */
    WithdrawActivity openWithdraw() {
        tapCell(AppHost.moreList(main), 1, 1);
        WalletActivity wallet = opened(main, WalletActivity.class).get();
        tapCell((ListView) wallet.findViewById(R.id.list_view), 0, 1);
        return opened(wallet, WithdrawActivity.class).get();
    }

    @Test
    public void withdrawToAlipayRefusesAmountOverBalance() throws Exception {
        logIn("jon", 1000);
        WithdrawActivity withdraw = openWithdraw();
        type(withdraw, R.id.name, "乔恩");
        type(withdraw, R.id.account, "jon@alipay.example");
        type(withdraw, R.id.amount, "10.01");
        // bar_button submits. 10.01 is 1001 cents, one more than the 1000 balance, so it is
        // refused with a toast.
        shadowOf(withdraw).clickMenuItem(R.id.bar_button);
        assertEquals(withdraw.getString(R.string.activity_withdraw_alert_balance_not_enough), ShadowToast.getTextOfLatestToast());

        // 1.13 is 112.99999… cents as a double; the cents typed are the ones taken.
        type(withdraw, R.id.amount, "1.13");
        shadowOf(withdraw).clickMenuItem(R.id.bar_button);
        waitFor("withdraw", withdraw::isFinishing);
        // 1000 - 113 = 887, both on the server and for the local user.
        assertEquals(887, server.getBalance("jon"));
        assertEquals(887, UserUtil.getCurrentUser().getBalance());
    }

    @Test
    public void withdrawByWechatAuthorisation() throws Exception {
        logIn("kim", 1000);
        WithdrawActivity withdraw = openWithdraw();
        ((Spinner) withdraw.findViewById(R.id.payment)).setSelection(1);
        // Choosing the second payment option starts WeChat authorisation from the application
        // context, and that intent is read next.
        ShadowLooper.idleMainLooper();
        Intent auth = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building WXEntryActivity from that intent completes the authorisation, which fills the
        // account field with the open id.
        Robolectric.buildActivity(WXEntryActivity.class, auth).setup();
        EditText account = (EditText) withdraw.findViewById(R.id.account);
        waitFor("open id", () -> account.getText().length() > 0);

        type(withdraw, R.id.name, "金");
        type(withdraw, R.id.amount, "1");
        shadowOf(withdraw).clickMenuItem(R.id.bar_button);
        waitFor("withdraw", withdraw::isFinishing);
        // An amount of "1" is 100 cents, so 1000 - 100 = 900.
        assertEquals(900, server.getBalance("kim"));
    }
}
