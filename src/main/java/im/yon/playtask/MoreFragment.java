/*
 * Shows the app's settings screen and keeps it in step with the login state, remote config values
 * and sync status. onCreatePreferences loads the preference tree and appends the app version to
 * both account category titles. It then calls refresh and registers a local receiver for "sync"
 * broadcasts that calls refresh again; onStart and a successful logout call refresh too. refresh
 * swaps the logged-in and logged-out categories and shows or hides the support entry, so those
 * preferences are held in fields to be re-added after removal. onPreferenceTreeClick routes taps
 * by key to web pages, the support dialog, login, password change or a logout request run on an
 * I/O thread.
 */
package im.yon.playtask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.ClipboardManager;

import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;

import java.net.SocketTimeoutException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoreFragment extends PreferenceFragmentCompat {

    /**
     * Used as the request code for startActivityForResult with LoginActivity and matched in
     * onActivityResult, not as a result code.
     */
    public static final int RESULT_LOGIN = 0;

    /**
     * Held in a field because refresh may remove it from the screen, after which the screen can no
     * longer find it by key.
     */
    private Preference supportPreference;
    private PreferenceScreen preferenceScreen;
    /**
     * Both categories are kept as fields for the same reason, since refresh leaves only one of
     * them attached to the screen at a time.
     */
    private PreferenceCategory prefNotLogin;
    private PreferenceCategory prefLogin;
    /**
     * Registered in onCreatePreferences and unregistered in onDestroy, and it must be the same
     * instance for the unregister to match.
     */
    private BroadcastReceiver syncReceiver;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        preferenceScreen = (PreferenceScreen) getPreferenceScreen();
        supportPreference = preferenceScreen.findPreference("pref_key_support");

        String version = "";

        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
            // The leading space separates the version from the title: a versionName of 1.2 turns a
            // title of Account into Account 1.2.
            version = " " + version;
        } catch (PackageManager.NameNotFoundException exception) {
            // Without a version the category titles are left as they are.
        }

        prefNotLogin = (PreferenceCategory) preferenceScreen.findPreference("pref_key_not_login_category");
        prefNotLogin.setTitle(prefNotLogin.getTitle() + version);
        prefLogin = (PreferenceCategory) preferenceScreen.findPreference("pref_key_login_category");
        prefLogin.setTitle(prefLogin.getTitle() + version);

        // Any local "sync" broadcast redraws the account section, so its summary follows the host
        // activity's current sync status.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        // Runs before registering, so the screen is already correct even if no broadcast ever
        // arrives.
        refresh();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("sync"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreatePreferences so the local broadcast manager drops
        // its reference to this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // Preferences without a key get only the default handling, and the check also keeps the
        // string switch below from throwing on null.
        if (key == null) {
            return super.onPreferenceTreeClick(preference);
        }

        Intent i;

        switch (key) {
            case "pref_key_help":
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.appsite.example/help"));
                startActivity(i);
                break;
            case "pref_key_feedback":
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.appsite.example/feedback"));
                startActivity(i);
                break;
            case "pref_key_support":
                // Title and message are read from remote config at tap time, so they follow the
                // latest fetched values; message is final so the clipboard listener can capture
                // it.
                final AlertFragment alert = new AlertFragment();
                final String title = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "supportAlertTitle");
                final String message = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "supportAlertMessage");
                alert.setTitle(title);
                alert.setMessage(message);
                // The positive button is labeled copy and the negative one ok.
                alert.setOk(getString(R.string.copy));
                alert.setCancel(getString(R.string.ok));
                alert.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getActivity();
                        // Uses the android.text ClipboardManager, whose setText puts the message
                        // on the clipboard as plain text.
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(message);
                        ViewUtil.toast(context, context.getString(R.string.copied));
                    }
                });
                alert.show(getFragmentManager(), "support");
                break;
            case "pref_key_login":
                // The outcome comes back to onActivityResult under this request code.
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), RESULT_LOGIN);
                break;
            case "pref_key_change_password":
                startActivity(new Intent(getActivity(), PasswordActivity.class));
                break;
            case "pref_key_logout":
                ((MainActivity) getActivity()).cancelSync();
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                // The request runs on an I/O thread and its callbacks on the main thread, so the
                // toasts and refresh below may touch views; the subscription is kept so the
                // dialog's cancel listener can stop it.
                final Subscription subscription = API.user.logout(UserUtil.getSessionId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Response<Object>>() {
                            @Override
                            public void onCompleted() {
                                // The dialog is dismissed when the stream ends, whether it
                                // completes or fails.
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A timeout gets its own message, and every other failure shows
                                // the generic network error.
                                if (e instanceof SocketTimeoutException) {
                                    ViewUtil.toast(getActivity(), getString(R.string.network_timeout));
                                } else {
                                    ViewUtil.toast(getActivity(), getString(R.string.network_error));
                                }
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onNext(Response<Object> objectResponse) {
                                // Any error carried in the response is shown first; session and
                                // user are cleared only when the server reports success, otherwise
                                // the user stays logged in.
                                objectResponse.alertError(getActivity());
                                if (objectResponse.isSuccess()) {
                                    UserUtil.setSessionId(null);
                                    UserUtil.setLoggedUser(null);
                                    // With no logged user left, refresh switches the screen to the
                                    // logged-out category.
                                    refresh();
                                }
                            }
                        });

                progressDialog.setMessage(getString(R.string.logging_out));
                // Cancelling the dialog, for example with the back key, unsubscribes so no
                // callback runs after the user gives up.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        subscription.unsubscribe();
                    }
                });
                progressDialog.show();
                break;
        }
        // Every key, handled above or not, still reaches the default handling.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a login that finished with RESULT_OK starts a sync; a cancelled login does nothing.
        if (requestCode == RESULT_LOGIN && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).sync();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on each start picks up changes made while another screen was in front, such
        // as a login.
        refresh();
    }

    /**
     * Rebuilds the visible state from current sources: remote config for the feedback and support
     * entries, UserUtil for which account category is shown, and the host MainActivity for the
     * sync summary.
     */
    private void refresh() {
        OnlineConfigAgent onlineConfigAgent = OnlineConfigAgent.getInstance();

        Preference feedbackPreference = preferenceScreen.findPreference("pref_key_feedback");
        feedbackPreference.setSummary(onlineConfigAgent.getConfigParams(getActivity(), "feedbackFooterTitle"));

        String showSupport = onlineConfigAgent.getConfigParams(getActivity(), "showSupport");
        String supportText = onlineConfigAgent.getConfigParams(getActivity(), "supportText");
        String supportFooter = onlineConfigAgent.getConfigParams(getActivity(), "supportFooter");

        supportPreference.setTitle(supportText);
        supportPreference.setSummary(supportFooter);

        // Only the exact string "true" shows the entry, and a missing value or any other text
        // hides it.
        if ("true".equals(showSupport)) {
            preferenceScreen.addPreference(supportPreference);
        } else {
            preferenceScreen.removePreference(supportPreference);
        }

        if (UserUtil.getLoggedUser() == null) {
            preferenceScreen.removePreference(prefLogin);
            preferenceScreen.addPreference(prefNotLogin);
        } else {
            preferenceScreen.removePreference(prefNotLogin);
            preferenceScreen.addPreference(prefLogin);
            Preference preference = prefLogin.findPreference("pref_key_account");
            preference.setTitle(UserUtil.getLoggedUser().getAccount());
            // Maps the host's sync status to a summary string, and a status outside these four
            // cases leaves the previous summary in place.
            switch (((MainActivity)getActivity()).getSyncStatus()) {
                case SYNCED:
                    preference.setSummary(R.string.synced);
                    break;
                case SYNCING:
                    preference.setSummary(R.string.syncing);
                    break;
                case UNSYNCED:
                    preference.setSummary(R.string.unsynced);
                    break;
                case SYNC_FAILED:
                    preference.setSummary(R.string.sync_failed);
                    break;
            }
        }
    }
}
