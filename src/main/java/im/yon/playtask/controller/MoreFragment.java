/*
 * Builds the app's "more" tab as a grouped, table-style list of three sections whose rows depend
 * on whether a user is logged in: a login row when logged out, and account, wallet, dungeon
 * settings and logout rows when logged in, plus three rows for help, update check and support. The
 * fragment is both the data source and click handler for a GroupedTableViewAdapter, which is
 * created in onCreateView. That adapter is refreshed in onStart, on each local sync-status
 * broadcast, and after logout. Row clicks open other activities, run logout or version-check
 * requests on an IO thread with results handled on the main thread, or show a copyable
 * support-account alert.
 */
package im.yon.playtask.controller;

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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.Application;
import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.dungeon.DungeonSettingActivity;
import im.yon.playtask.controller.user.LoginActivity;
import im.yon.playtask.controller.user.PersonalActivity;
import im.yon.playtask.controller.wallet.WalletActivity;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.LatestVersion;
import im.yon.playtask.model.User;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;
import im.yon.yndroid.qiniu.QiniuImage;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoreFragment extends Fragment implements GroupedTableViewAdapter.Delegate {
    /**
     * Request code for the login screen; onActivityResult matches on it to start a sync after a
     * successful login.
     */
    public static final int LOGIN_REQUEST_CODE = 0;

    @Bind(R.id.list_view)
    ListView listView;
    /**
     * Created in onCreateView, so onStart and the sync receiver depend on the view having been
     * built first.
     */
    GroupedTableViewAdapter groupedTableViewAdapter;

    /**
     * Lives from onCreate to onDestroy: registered with the local broadcast manager in the first
     * and unregistered in the second.
     */
    private BroadcastReceiver syncReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive while the fragment is detached, because registration spans
                // the whole fragment lifetime rather than only the visible period, so the refresh
                // is skipped then.
                if (isAdded()) {
                    groupedTableViewAdapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter(Config.Broadcast.SYNC_STATUS));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_more, container, false);

        ButterKnife.bind(this, view);

        this.groupedTableViewAdapter = new GroupedTableViewAdapter(getContext(), this, this.listView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a login that returned RESULT_OK triggers a sync; a cancelled login changes nothing
        // here.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).sync();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on each start so the rows match the current login state and sync status after
        // returning from another screen.
        groupedTableViewAdapter.notifyDataSetChanged();
    }

    //Delegate implementation
    @Override
    public int numberOfSections() {
        // Fixed at three; sections that do not apply are emptied through their row counts instead
        // of being removed.
        return 3;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        int num = 0;
        switch (section) {
            case 0:
                // Sections 0 and 1 are mutually exclusive: logged out gives row counts 1, 0, 3,
                // and logged in gives 0, 4, 3.
                num = UserUtil.getLoggedUser() == null ? 1 : 0;
                break;
            case 1:
                num = UserUtil.getLoggedUser() == null ? 0 : 4;
                break;
            case 2:
                num = 3;
                break;
            default:
                break;
        }
        return num;
    }

    @Override
    public void configureCell(StaticTableViewCell cell, IndexPath indexPath) {
        OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
        String configValue;
        // Row positions here must match the section and row switch in onCellClicked, because each
        // click is dispatched by the same index path.
        switch (indexPath.section) {
            case 0:
                if (indexPath.row == 0) {
                    cell.setTitle(R.string.fragment_more_login);
                    cell.setDescription(R.string.fragment_more_login_description);
                }
                break;
            case 1:
                switch (indexPath.row) {
                    case 0:
                        // This row exists only when numberOfRowsInSection found a logged user, so
                        // a user is expected here.
                        User user = UserUtil.getCurrentUser();

                        QiniuImage avatarImage = new QiniuImage(user.getAvatarUrl(),
                                getContext().getResources().getDimensionPixelSize(R.dimen.avatar_medium),
                                getContext().getResources().getDimensionPixelSize(R.dimen.avatar_medium));
                        cell.setIcon(avatarImage);

                        cell.setTitle(user.getNickname());
                        // Each of the four sync states maps to its own description string taken
                        // from the activity's current status.
                        switch (((MainActivity) getActivity()).getSyncStatus()) {
                            case SYNCED:
                                cell.setDescription(R.string.synced);
                                break;
                            case SYNCING:
                                cell.setDescription(R.string.syncing);
                                break;
                            case UNSYNCED:
                                cell.setDescription(R.string.unsynced);
                                break;
                            case SYNC_FAILED:
                                cell.setDescription(R.string.sync_failed);
                                break;
                        }

                        // Adds a right-aligned, vertically centred "sync now" text button to the
                        // cell, padded with the large spacing dimension so it is easier to tap.
                        TextView textView = new TextView(getContext());
                        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.yn_space_l);
                        textView.setPadding(padding, padding, padding, padding);
                        textView.setText(R.string.sync_now);
                        textView.setTextColor(getContext().getResources().getColor(R.color.text_button));

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                        // Tapping the button starts a sync directly; it is separate from the
                        // cell's own click, which opens the personal screen.
                        textView.setOnClickListener(v -> {
                            ((MainActivity) getActivity()).sync();
                        });
                        cell.addView(textView, layoutParams);
                        break;
                    case 1:
                        cell.setTitle(R.string.fragment_more_my_wallet);
                        break;
                    case 2:
                        cell.setTitle(R.string.fragment_more_dungeon_settings);
                        break;
                    case 3:
                        cell.setTitle(R.string.fragment_more_logout);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (indexPath.row) {
                    case 0:
                        cell.setTitle(R.string.fragment_more_help);
                        // Reads the description from the online config, with an empty value
                        // replaced by a built-in default text.
                        configValue = agent.getConfigParams(getActivity(), "feedbackFooterTitle");
                        if (configValue.equals("")) configValue = "关注微信公众号 PlayTask 进行反馈可及时收到回复";
                        cell.setDescription(configValue);
                        break;
                    case 1:
                        cell.setTitle(R.string.fragment_more_check_update);
                        // The description shows only when the flag is false; that flag is set by
                        // the check-update click handler below.
                        if (!Application.isLatestVersion()) {
                            cell.setDescription(getContext().getString(R.string.fragment_more_need_update));
                        }
                        break;
                    case 2:
                        // Both the title and description come from the online config; an empty
                        // title falls back to a built-in text, and an empty description leaves the
                        // cell without one.
                        configValue = agent.getConfigParams(getActivity(), "supportText");
                        String supportDesc = agent.getConfigParams(getActivity(), "supportFooter");
                        if (configValue.equals("")) configValue = "请作者喝养乐多";
                        cell.setTitle(configValue);
                        if (!supportDesc.equals("")) cell.setDescription(supportDesc);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isCellEnabled(IndexPath indexPath) {
        // Every cell is clickable, including rows whose click handling does nothing.
        return true;
    }

    @Override
    public String titleHeaderForSection(int section) {
        // Returns null for section 2 and for any section emptied by the login state (0 when logged
        // in, 1 when logged out); all other sections get an empty-string header.
        if (
                (section == 0 && UserUtil.getLoggedUser() != null) ||
                        (section == 1 && UserUtil.getLoggedUser() == null) ||
                        section == 2
            )
            return null;
        return "";
    }

    @Override
    public String titleFooterForSection(int section) {
        // Returns null for the section emptied by the login state, and an empty string for the
        // remaining visible section 0 or 1.
        if (
                (section == 0 && UserUtil.getLoggedUser() != null) ||
                        (section == 1 && UserUtil.getLoggedUser() == null)
            )
            return null;
        if (section == 2) {
            PackageInfo packageInfo = getPackageInfo();
            String version = "";
            if (packageInfo != null) {
                version = packageInfo.versionName;
            }
            return String.format("  %s %d PlayTask %s", "©", new DateTime().getYear(), version);
        }
        return "";
    }

    @Nullable
    PackageInfo getPackageInfo() {
        // Returns null when the package manager cannot find this app's own package name; callers
        // check for null.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo;
    }

    @Override
    public void onCellClicked(IndexPath indexPath) {
        switch (indexPath.section) {
            case 0:
                if (indexPath.row == 0) {
                    // Started for a result so that onActivityResult can start a sync once login
                    // succeeds.
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST_CODE);
                }
                break;
            case 1:
                switch (indexPath.row) {
                    case 0:
                        startActivity(new Intent(getActivity(), PersonalActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), WalletActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), DungeonSettingActivity.class));
                        break;
                    case 3:
                        ((MainActivity) getActivity()).cancelSync();
                        // The dialog is created before the request so the subscriber's callbacks
                        // can capture and dismiss it.
                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        // The subscription is kept so that cancelling the dialog can unsubscribe
                        // from the logout request.
                        Subscription subscription = API.user.logout(UserUtil.getSessionId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiSubscriber<Object>(getContext(), true) {
                                    @Override
                                    public void next(Object o) {
                                        // Local session and user are cleared only after the server
                                        // call succeeds, so a failed logout leaves the user logged
                                        // in.
                                        UserUtil.setSessionId(null);
                                        UserUtil.setLoggedUser(null);
                                        // Tells other screens that the user badge should change;
                                        // the refresh then rebuilds the list with the logged-out
                                        // layout of rows 1, 0, 3.
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Config.Broadcast.USER_BADGE));
                                        groupedTableViewAdapter.notifyDataSetChanged();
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
                        progressDialog.setMessage(getString(R.string.logging_out));
                        // Cancelling the dialog, for example with back, unsubscribes, so next and
                        // completed no longer run and the local session stays.
                        progressDialog.setOnCancelListener(dialog -> {
                            subscription.unsubscribe();
                        });
                        // Shown only after the cancel listener is set, so a cancel can never find
                        // no listener.
                        progressDialog.show();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (indexPath.row) {
                    case 0:
                        // Opens the help page in whatever app handles a view intent for that link.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.help-site.example/help"));
                        startActivity(intent);
                        break;
                    case 1:
                        API.user.getLatestVersion().subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiSubscriber<LatestVersion>(getContext(), true) {
                                    @Override
                                    public void next(LatestVersion latestVersion) {
                                        PackageInfo packageInfo = getPackageInfo();
                                        // Missing package info counts as outdated. For example, a
                                        // server version code of 12 against an installed code of
                                        // 11 clears the flag and opens the download URL, while 11
                                        // against 11 shows a toast and sets the flag.
                                        if (packageInfo == null ||
                                                latestVersion.getVersionCode() > packageInfo.versionCode) {
                                            // Persists the result in Application so the
                                            // check-update row can show its "need update"
                                            // description.
                                            Application.setLatestVersion(false);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(latestVersion.getUrl()));
                                            startActivity(intent);
                                        } else {
                                            ViewUtil.toast(getContext(), getContext().getString(R.string.fragment_more_already_latest_version));
                                            Application.setLatestVersion(true);
                                        }
                                    }

                                    @Override
                                    public void error(Throwable e) {

                                    }

                                    @Override
                                    public void completed() {

                                    }
                                });
                        break;
                    case 2:
                        AlertFragment alert = new AlertFragment();
                        OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
                        // Alert title and message come from the online config; an empty value
                        // falls back to a built-in default.
                        String title = agent.getConfigParams(getActivity(), "supportAlertTitle");
                        String message = agent.getConfigParams(getActivity(), "supportAlertMessage");
                        if (title.equals("")) title = "支付宝账号";
                        if (message.equals("")) message = "donate@mail.example";
                        // message is reassigned above, so the lambda needs this final copy of it
                        // to capture.
                        final String supportAccount = message;
                        alert.setTitle(title);
                        alert.setMessage(message);
                        // The positive button copies and the negative button only closes, as its
                        // label is "ok".
                        alert.setOk(getString(R.string.copy));
                        alert.setCancel(getString(R.string.ok));
                        // Copies the support account through the legacy text ClipboardManager,
                        // shows a toast, then closes the dialog.
                        alert.setOnClickListener((dialog, which) -> {
                            Context context = getActivity();
                            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(supportAccount);
                            ViewUtil.toast(context, context.getString(R.string.copied));
                            dialog.dismiss();
                        });
                        // The tag "support" identifies this alert in the fragment manager.
                        alert.show(getFragmentManager(), "support");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
