/*
 * Runs the app's main pager screen and coordinates session restore and data sync. onCreate sets up
 * the pager, the bottom indicator, the badge and push registration, and checks for a newer
 * release. onStart logs in again when the app returns from background, and a successful auto-login
 * starts sync, which pushes and then pulls each synced table in a fixed order. Sync progress is
 * held in syncStatus, and each change is announced by a local broadcast. Task alarms reach the
 * activity as an intent extra, at creation or through onNewIntent, and open a dialog to complete
 * or postpone the task.
 */
package im.yon.playtask.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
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
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lzy.widget.AlphaIndicator;
import com.lzy.widget.AlphaView;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.Application;
import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiException;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.LatestVersion;
import im.yon.playtask.model.Session;
import im.yon.playtask.model.Table;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskAlarm;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.TaskTag;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.model.task.WishTag;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.MainViewPagerAdapter;
import im.yon.yndroid.widget.BadgeView;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this activity is
	 * resumed.
	 */
	public static MainActivity instance;

	public static final String TASK_ALARM_ID_EXTRA = "task_alarm_extra";

	/**
	 * Filled in by the push registration callback in onCreate; autoLogin sends whatever it holds,
	 * which is null until that callback has run.
	 */
	public static String deviceToken;
	/**
	 * Kept so that a new sync or cancelSync can unsubscribe the running pipeline; it is not reset
	 * to null afterwards.
	 */
	private Subscription syncSubscription;

	@Bind(R.id.pager) ViewPager viewPager;

	public ViewPager getViewPager() {
		return viewPager;
	}

	public enum SyncStatus {
		SYNCED,
		SYNCING,
		UNSYNCED,
		SYNC_FAILED
	}

	/**
	 * Changed only through setSyncStatus, so that each change is broadcast.
	 */
	private SyncStatus syncStatus = SyncStatus.UNSYNCED;

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	BadgeView taskBadgeView;
	BroadcastReceiver badgeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		ButterKnife.bind(this);

		// -1 is the default when the extra is absent, so only a launch from a task alarm opens the
		// alarm dialog.
		long taskAlarmId = getIntent().getLongExtra(TASK_ALARM_ID_EXTRA, -1);
		if (taskAlarmId != -1) {
			handleTaskAlarm(taskAlarmId);
		}

		PushAgent pushAgent = PushAgent.getInstance(this);
		pushAgent.enable(new IUmengRegisterCallback() {
			@Override
			public void onRegistered(String registrationId) {
				deviceToken = registrationId;
			}
		});
		pushAgent.onAppStart();

		viewPager.setAdapter(new MainViewPagerAdapter(getSupportFragmentManager()));

		AlphaIndicator alphaIndicator = (AlphaIndicator) findViewById(R.id.alphaIndicator);
		alphaIndicator.setViewPager(viewPager);

		taskBadgeView = (BadgeView) findViewById(R.id.bottom_badge);
		AlphaView bottomTask = (AlphaView) findViewById(R.id.bottom_task);
		taskBadgeView.setTargetView(bottomTask);

		// Shows the logged-in user's badge total on each USER_BADGE broadcast; it is registered
		// here and unregistered in onDestroy.
		badgeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				taskBadgeView.setText(String.valueOf(UserUtil.getCurrentUser().getBadge()
					.getTotal()));
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver,
			new IntentFilter(Config.Broadcast.USER_BADGE));

		// Rebuilds the options menu on each page change, so the menu matches the selected page.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidateOptionsMenu();
			}
		});

		// Asks the server for the newest release; errors are ignored, and a missing package name
		// is swallowed inside next.
		API.user.getLatestVersion()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new ApiSubscriber<LatestVersion>(this, false) {
				@Override
				public void next(final LatestVersion data) {
					try {
						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
						// The app counts as up to date when the server's version code is not above
						// the installed one. Server 12 against installed 10 stores false and shows
						// the update dialog; 10 against 10 stores true.
						Application.setLatestVersion(data.getVersionCode() <= info.versionCode);

						if (!Application.isLatestVersion()) {
							AlertFragment alertFragment = new AlertFragment();
							alertFragment.setTitle(getString(R.string.application_new_version_title));
							alertFragment.setMessage(data.getDescription());
							alertFragment.setOk(getString(R.string.application_update_now));
							alertFragment
								.setOnClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(data.getUrl()));
										startActivity(i);
										dialog.dismiss();
									}
								});
							alertFragment.show(getSupportFragmentManager(), "update_now");
						}

					} catch (PackageManager.NameNotFoundException e) {

					}
				}

				@Override
				public void error(Throwable e) {

				}

				@Override
				public void completed() {

				}
			});
	}

	@Override
	protected void onStart() {
		super.onStart();

		Application application = (Application) getApplication();

		// Auto-login runs only if the application says it was in background, and the flag is then
		// cleared so later starts skip it until it is set again.
		if (application.isBackground()) {
			autoLogin();
			application.setBackground(false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		long taskAlarmId = intent.getLongExtra(TASK_ALARM_ID_EXTRA, -1);
		if (taskAlarmId != -1) {
			handleTaskAlarm(taskAlarmId);
		}
	}

	/**
	 * Does nothing if the alarm id no longer exists. OK marks the alarm's task done; cancel opens
	 * a second list with three postpone choices and an ignore choice.
	 */
	public void handleTaskAlarm(long taskAlarmId) {
		final TaskAlarm alarm = TaskAlarm.findById(TaskAlarm.class, taskAlarmId);
		if (alarm != null) {
			AlertFragment alert = new AlertFragment();
			alert.setTitle(getString(R.string.activity_main_alert_title_task_alarm));
			alert.setMessage(alarm.getLabel());
			alert.setOk(getString(R.string.activity_main_alert_ok));
			alert.setCancel(getString(R.string.activity_main_alert_cancel));
			alert.setOnCancelClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListAlertFragment listAlertFragment = new ListAlertFragment();
					listAlertFragment.setActions(new String[] {
						getString(R.string.alarm_delay_fifteen_minutes),
						getString(R.string.alarm_delay_twenty_four_minutes),
						getString(R.string.alarm_delay_one_hour),
						getString(R.string.alarm_delay_ignore)
					});
					listAlertFragment.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Indexes follow the action array: 0 adds 15 minutes, 1 adds 24
							// minutes and 2 adds one hour. 3 (ignore) leaves the alarm untouched.
							if (which <= 2) {
								DateTime delayTime = DateTime.now();
								switch (which) {
									case 0:
										delayTime = delayTime.plusMinutes(15);
										break;
									case 1:
										delayTime = delayTime.plusMinutes(24);
										break;
									case 2:
										delayTime = delayTime.plusHours(1);
										break;
									default:
										return;
								}
								// Stores the new absolute fire time in milliseconds, for example
								// now plus 15 minutes. It clears the deleted flag and saves before
								// rescheduling, so the alarm is active again.
								alarm.setDelay(delayTime.getMillis());
								alarm.setDeleted(false);
								alarm.save();

								alarm.schedule(MainActivity.this);
							}
						}
					});
					listAlertFragment.show(getSupportFragmentManager(), "delay");
				}
			});
			alert.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!alarm.getTask().isDone()) {
						alarm.getTask().setDone(true);
					}
					dialog.dismiss();
				}
			});

			alert.show(getSupportFragmentManager(), "task_alarm");
		}
	}

	/**
	 * Runs only with a stored session id. On success the new session id and its user are stored
	 * and a full sync follows. A custom API error clears both the session and the user and sets
	 * UNSYNCED; any other failure keeps the session and reports SYNC_FAILED.
	 */
	public void autoLogin() {
		if (UserUtil.getSessionId() != null) {
			setSyncStatus(SyncStatus.SYNCING);
			API.user.autoLogin(UserUtil.getSessionId(), deviceToken)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ApiSubscriber<Session>(this, false, true) {
					@Override
					public void next(Session session) {
						UserUtil.setSessionId(session.getId());
						UserUtil.setLoggedUser(User.getBySid(User.class, session.getUser().getSid()));
						MainActivity.this.sync();
					}

					@Override
					public void error(Throwable e) {
						if (e instanceof ApiException && ((ApiException) e).getResponse().isCustomError()) {
							MainActivity.this.setSyncStatus(SyncStatus.UNSYNCED);
							UserUtil.setSessionId(null);
							UserUtil.setLoggedUser(null);
						} else {
							MainActivity.this.setSyncStatus(SyncStatus.SYNC_FAILED);
						}
					}

					@Override
					public void completed() {

					}
				});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		instance = this;

		OnlineConfigAgent.getInstance().updateOnlineConfig(this);

		Intent pinServiceIntent = new Intent(this, PinService.class);

		// Schedules PinService for the end of today and then once a day. Request code 0 with
		// FLAG_UPDATE_CURRENT yields the same PendingIntent on each resume, so the repeating alarm
		// is replaced instead of added again.
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, pinServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, DateUtil.endOfDay(), AlarmManager.INTERVAL_DAY, pendingIntent);

		// On resume PinService gets the STOP_FOREGROUND flag, while onPause starts it without the
		// flag.
		Intent i = new Intent(this, PinService.class);
		i.putExtra(PinService.STOP_FOREGROUND, true);
		startService(i);
	}

	@Override
	protected void onPause() {
		super.onPause();

		instance = null;

		Intent i = new Intent(this, PinService.class);
		startService(i);
	}

	/**
	 * Does nothing without a logged-in user. Any running sync is unsubscribed first, so only one
	 * pipeline is active at a time.
	 */
	public void sync() {
		if (UserUtil.getLoggedUser() != null) {
			if (syncSubscription != null) {
				syncSubscription.unsubscribe();
			}

			setSyncStatus(SyncStatus.SYNCING);

			// concat subscribes to each source only after the previous one completes, so each
			// table is pushed and then pulled in this order, with the user record last. The first
			// error skips the remaining steps and goes to onError.
			syncSubscription = Observable.concat((Observable) Observable.from(new Observable[] {
				Task.syncHelper.push(),
				Task.syncHelper.pull(),

				TaskHistory.syncHelper.push(),
				TaskHistory.syncHelper.pull(),

				Wish.syncHelper.push(),
				Wish.syncHelper.pull(),

				WishHistory.syncHelper.push(),
				WishHistory.syncHelper.pull(),

				TaskAlarm.syncHelper.push(),
				TaskAlarm.syncHelper.pull(),

				Tag.syncHelper.push(),
				Tag.syncHelper.pull(),

				TaskTag.syncHelper.push(),
				TaskTag.syncHelper.pull(),

				WishTag.syncHelper.push(),
				WishTag.syncHelper.pull(),

				UserUtil.getLoggedUser().<User>pull(),

			}))
				.observeOn(Schedulers.io())
				.subscribeOn(Schedulers.io())
				.subscribe(new Subscriber<Table>() {
					@Override
					public void onCompleted() {
						// Runs on an io thread after every step has completed. The local score is
						// reset to zero and saved before the status becomes SYNCED.
						User.getInstance().setScore(0);
						User.getInstance().save();

						MainActivity.this.setSyncStatus(SyncStatus.SYNCED);
					}

					@Override
					public void onError(Throwable e) {
						MainActivity.this.setSyncStatus(SyncStatus.SYNC_FAILED);
					}

					// Emitted tables are not used; only completion or failure matters.
					@Override
					public void onNext(Table table) {

					}
				});
		}
	}

	/**
	 * Only a sync in progress is set back to UNSYNCED; a SYNCED or SYNC_FAILED status is kept.
	 */
	public void cancelSync() {
		if (syncSubscription != null) {
			syncSubscription.unsubscribe();

			if (syncStatus == SyncStatus.SYNCING) {
				setSyncStatus(SyncStatus.UNSYNCED);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unsubscribes a running sync so its callbacks no longer update this activity's status.
		cancelSync();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);

		// Rebuilds all task alarm schedules by removing every alarm first and then scheduling them
		// again.
		TaskAlarm.unscheduleAll(this);
		TaskAlarm.scheduleAll(this);
	}

	/**
	 * The broadcast carries no extras, so receivers must read the new value through getSyncStatus.
	 * It is called from io-thread sync callbacks as well as from the main thread.
	 */
	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Config.Broadcast.SYNC_STATUS));
	}
}
