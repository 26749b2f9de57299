/*
 * Hosts the main four-page ViewPager with a custom action bar whose four buttons switch pages, and
 * drives login and data sync. onResume schedules a daily alarm for PinService, starts the service,
 * then calls autoLogin, which restores a stored session and on success runs sync(). sync() pushes
 * and pulls tasks, task history, wishes and wish history in turn, then pulls the user. Each change
 * of syncStatus is broadcast locally as "sync" so other screens can read getSyncStatus(). The
 * running instance is kept in a static field and cleared in onDestroy.
 */
package im.yon.playtask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UmengUpdateAgent;

import im.yon.playtask.adapter.MainViewPagerAdapter;
import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.model.Session;
import im.yon.playtask.model.Table;
import im.yon.playtask.model.Task;
import im.yon.playtask.model.TaskHistory;
import im.yon.playtask.model.User;
import im.yon.playtask.model.Wish;
import im.yon.playtask.model.WishHistory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and nulled in onDestroy, so callers must expect null when no main activity
     * exists.
     */
    public static MainActivity instance;

    @Bind(R.id.pager)
    ViewPager viewPager;

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The four action bar buttons in page order, so list index i matches ViewPager page i;
     * selectActionBarItem depends on this order.
     */
    List<ImageButton> actionBarItems = new ArrayList<>();

    /**
     * Starts as UNSYNCED. In this class only setSyncStatus changes it, and that method also sends
     * the broadcast.
     */
    private SyncStatus syncStatus = SyncStatus.UNSYNCED;

    public enum SyncStatus {
        SYNCED, SYNCING, UNSYNCED, SYNC_FAILED
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        instance = this;

        MobclickAgent.openActivityDurationTrack(false);

        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateOnlyWifi(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the action bar supplies the layout params passed to
        // setCustomView below.
        View actionBarView = inflater.inflate(R.layout.action_bar, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);

        actionBar.setCustomView(actionBarView, layoutParams);

        // The cast assumes that after setCustomView the custom view's parent is the support
        // Toolbar. Zeroing its content insets removes the toolbar's default side padding around
        // the buttons.
        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        actionBarItems.add((ImageButton) actionBarView.findViewById(R.id.action_bar_task));
        actionBarItems.add((ImageButton) actionBarView.findViewById(R.id.action_bar_wish));
        actionBarItems.add((ImageButton) actionBarView.findViewById(R.id.action_bar_bill));
        actionBarItems.add((ImageButton) actionBarView.findViewById(R.id.action_bar_more));

        View.OnClickListener onActionBarItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button id maps to a fixed page index from 0 to 3, and any other id falls
                // through and does nothing.
                switch (v.getId()) {
                    case R.id.action_bar_task:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.action_bar_wish:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.action_bar_bill:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.action_bar_more:
                        viewPager.setCurrentItem(3);
                        break;
                }
            }
        };

        for (int i = 0; i < actionBarItems.size(); ++i) {
            actionBarItems.get(i).setOnClickListener(onActionBarItemClickListener);
        }

        viewPager.setAdapter(new MainViewPagerAdapter(getSupportFragmentManager()));
        // Swiping keeps the highlighted button in step with the page, and invalidateOptionsMenu
        // makes the options menu rebuild for the new page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectActionBarItem(position);
                invalidateOptionsMenu();
            }
        });

        // Highlights the first button to match the pager's starting page 0.
        selectActionBarItem(0);
    }

    public void autoLogin() {
        // Does nothing without a stored session id. A custom server error clears the local session
        // and user and sets UNSYNCED. A network failure sets SYNC_FAILED but keeps the session.
        if (UserUtil.getSessionId() != null) {
            setSyncStatus(SyncStatus.SYNCING);
            API.user.autoLogin(UserUtil.getSessionId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<Session>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            setSyncStatus(SyncStatus.SYNC_FAILED);
                        }

                        @Override
                        public void onNext(Response<Session> sessionResponse) {
                            if (sessionResponse.isCustomError()) {
                                setSyncStatus(SyncStatus.UNSYNCED);
                                sessionResponse.alertError(MainActivity.this);
                                UserUtil.setSessionId(null);
                                UserUtil.setLoggedUser(null);
                            } else {
                                // On success the new session id is stored and the logged user is
                                // looked up locally by its sid before sync() starts.
                                UserUtil.setSessionId(sessionResponse.getData().getId());
                                UserUtil.setLoggedUser(
                                        User.getBySid(User.class, sessionResponse.getData().getUser().getSid()));
                                sync();
                            }
                        }
                    });
        }
    }

    public void selectActionBarItem(int i) {
        for (int j = 0; j < actionBarItems.size(); ++j) {
            ImageButton imageButton = actionBarItems.get(j);
            // Every button gets a white tint; the selected one is fully opaque and the rest are
            // half transparent, so selecting 2 dims buttons 0, 1 and 3.
            imageButton.setColorFilter(0xFFFFFFFF);
            if (j == i) {
                imageButton.setAlpha(1f);
            } else {
                imageButton.setAlpha(0.5f);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        Intent pinServiceIntent = new Intent(this, PinService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each resume, so
        // setRepeating replaces the earlier alarm rather than adding another. The alarm first
        // fires at DateUtil.endOfDay() and then repeats daily.
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, pinServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, DateUtil.endOfDay(), AlarmManager.INTERVAL_DAY, pendingIntent);

        Intent intent = new Intent(this, PinService.class);
        // On resume PinService is started with stop_foreground set, and onPause starts it again
        // without that extra.
        intent.putExtra("stop_foreground", true);
        startService(intent);

        // Each resume retries the login and, if it succeeds, a sync.
        autoLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Intent intent = new Intent(this, PinService.class);
        startService(intent);
    }

    private Subscription syncSubscription;

    public void sync() {
        // Runs only when a user is logged in, and cancels any earlier sync first so that only one
        // runs at a time.
        if (UserUtil.getLoggedUser() != null) {
            if (syncSubscription != null) {
                syncSubscription.unsubscribe();
            }
            setSyncStatus(SyncStatus.SYNCING);
            // concat subscribes to each stage only after the previous one completes, so each
            // type's local changes are pushed before that type is pulled. The first error stops
            // the remaining stages and reports SYNC_FAILED.
            syncSubscription = Observable.concat(
                    Task.pushAll(Task.getPushListObservable()),
                    Task.pull(Task.getPullObservable()),
                    TaskHistory.pushAll(TaskHistory.getPushListObservable()),
                    TaskHistory.pull(TaskHistory.getPullObservable()),
                    Wish.pushAll(Wish.getPushListObservable()),
                    Wish.pull(Wish.getPullObservable()),
                    WishHistory.pushAll(WishHistory.getPushListObservable()),
                    WishHistory.pull(WishHistory.getPullObservable()),
                    UserUtil.getLoggedUser().pull())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<Table>() {
                @Override
                public void onCompleted() {
                    // After every stage completes, the singleton user's score is set to zero and
                    // saved before the status becomes SYNCED.
                    User.getInstance().setScore(0);
                    User.getInstance().save();
                    setSyncStatus(SyncStatus.SYNCED);
                }

                @Override
                public void onError(Throwable e) {
                    setSyncStatus(SyncStatus.SYNC_FAILED);
                }

                @Override
                public void onNext(Table table) {}
            });
        }
    }

    /**
     * Only a sync still in SYNCING moves back to UNSYNCED; SYNCED and SYNC_FAILED are left as they
     * are.
     */
    public void cancelSync() {
        if (syncSubscription != null) {
            syncSubscription.unsubscribe();
            if (syncStatus == SyncStatus.SYNCING) {
                setSyncStatus(SyncStatus.UNSYNCED);
            }
        }
    }

    /**
     * This overload has the signature a layout's onClick attribute needs, and it forwards to
     * sync().
     */
    public void sync(View view) {
        sync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sync is cancelled before instance is cleared, so no sync callback runs after the
        // activity is destroyed.
        cancelSync();
        instance = null;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
        // The broadcast carries no data; receivers must read getSyncStatus() to learn the new
        // value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sync"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
