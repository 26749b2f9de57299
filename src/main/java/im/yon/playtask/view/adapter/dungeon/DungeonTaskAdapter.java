/*
 * Fills one recycled list row per dungeon with its title, a badge shown when the current user has
 * a badge for that dungeon, a "progress/target" count, a status line and a status-dependent action
 * button. Joined dungeons that have not yet started or finished run a once-per-second countdown
 * kept on the row's holder. Reusing the row cancels that countdown. When it reaches its time, the
 * adapter redraws so the row moves to its next phase. The valid flag, set through setValid, stops
 * every running countdown at its next tick. Failed rows open a complaint screen, and successful
 * rows show a report dialog through the supplied fragment manager.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.dungeon.DungeonComplainActivity;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class DungeonTaskAdapter extends ArrayAdapter<Dungeon> {
    /**
     * Read inside each countdown's takeWhile, so setting it false ends all countdowns at their
     * next tick without a redraw unless their time has also passed.
     */
    boolean valid = true;

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Used only to show the report dialog for successful dungeons.
     */
    FragmentManager fragmentManager;

    public DungeonTaskAdapter(Context context, FragmentManager fragmentManager) {
        // The resource id is never used because getView inflates its own layout; the adapter
        // starts empty.
        super(context, -1, new ArrayList<>());
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and bound; a recycled row reuses the holder stored in its
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_dungeon_task, parent, false);
            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        final Dungeon dungeon = getItem(position);

        holder.titleTextView.setText(dungeon.getTitle());

        User currentUser = UserUtil.getCurrentUser();
        // A badge count above zero for this dungeon's id shows the badge, and anything else
        // removes it from layout.
        if (currentUser.getBadge().getBadgeOfDungeon(dungeon.getId()) > 0) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }

        // For example, progress 3 and target 7 give "3/7".
        holder.progressTextView.setText(String.format("%d/%d", dungeon.getProgress(), dungeon.getTarget()));

        // A recycled row may still carry GONE from a previous dungeon's status, so all three are
        // reset before each case hides what it does not use.
        holder.mainStatusTextView.setVisibility(View.VISIBLE);
        holder.subStatusTextView.setVisibility(View.VISIBLE);
        holder.actionButton.setVisibility(View.VISIBLE);

        // Cancels the countdown of whatever dungeon this row showed before, so it stops writing
        // into this row's sub-status.
        if (holder.countdownSubscription != null) {
            holder.countdownSubscription.unsubscribe();
        }

        switch (dungeon.getStatus()) {
            case Joined:
                DateTime startTime = dungeon.getStartTime();
                DateTime finishTime = dungeon.getFinishTime();
                // The row counts down to the start if it has not begun, otherwise to the finish if
                // that has not passed, otherwise it shows no countdown. The interval fires at once
                // and then every second; results are moved to the main thread before the text is
                // touched.
                if (startTime.isAfterNow()) {
                    // 距离开始
                    holder.countdownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                            .takeWhile(aLong -> startTime.isAfterNow() && valid)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Long>() {

                        @Override
                        public void onCompleted() {
                            // Completion comes when takeWhile fails; the redraw happens only if
                            // the start has really passed, so getView then chooses the finish
                            // countdown, while a stop caused by valid does not redraw.
                            if (!startTime.isAfterNow()) {
                                DungeonTaskAdapter.this.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(Long aLong) {
                            // Normalizing to the time type folds days into hours, so 1 day 2 h 3
                            // min 4 s left prints "26:03:04".
                            Period period = new Period(DateTime.now(), startTime);
                            period = period.normalizedStandard(PeriodType.time());
                            holder.subStatusTextView.setText(String.format("%02d:%02d:%02d",
                                    period.getHours(), period.getMinutes(), period.getSeconds()));
                        }
                    });
                } else if (finishTime.isAfterNow()) {
                    // 距离结束
                    holder.countdownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                            .takeWhile(aLong -> finishTime.isAfterNow() && valid)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Long>() {

                                @Override
                                public void onCompleted() {
                                    if (!finishTime.isAfterNow()) {
                                        DungeonTaskAdapter.this.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {}

                                @Override
                                public void onNext(Long aLong) {
                                    Period period = new Period(DateTime.now(), finishTime);
                                    period = period.normalizedStandard(PeriodType.time());
                                    holder.subStatusTextView.setText(String.format("%02d:%02d:%02d",
                                            period.getHours(), period.getMinutes(), period.getSeconds()));
                                }
                            });
                } else {
                    holder.subStatusTextView.setVisibility(View.GONE);
                }
                // Joined rows never show an action.
                holder.actionButton.setVisibility(View.GONE);
                break;
            case Failed:
                holder.subStatusTextView.setVisibility(View.GONE);
                holder.actionButton.setText(R.string.dungeon_task_action_complain);
                // The listener is replaced on every bind for Failed and Success rows; in the other
                // statuses the button is hidden, so a listener left over from reuse cannot be
                // clicked.
                holder.actionButton.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), DungeonComplainActivity.class);
                    intent.putExtra(DungeonComplainActivity.DUNGEON_EXTRA, dungeon);
                    getContext().startActivity(intent);
                });
                break;
            case SettlingPledge:
                holder.subStatusTextView.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);
                break;
            case SettlingReward:
                // Here the sub-status stays visible with fixed text instead of a countdown.
                holder.subStatusTextView.setText(R.string.dungeon_task_status_pledge_settled);
                holder.actionButton.setVisibility(View.GONE);
                break;
            case Success:
                holder.subStatusTextView.setVisibility(View.GONE);
                holder.actionButton.setText(R.string.dungeon_task_action_action);
                holder.actionButton.setOnClickListener(v -> {
                    AlertFragment alertFragment = new AlertFragment();
                    alertFragment.setTitle(getContext().getString(R.string.dungeon_task_report_title));
                    alertFragment.setMessage(dungeon.getReport());
                    alertFragment.show(fragmentManager, "report");
                });
                break;
        }

        // Set after the switch for every status.
        holder.mainStatusTextView.setText(dungeon.getStatusStr());

        return convertView;
    }

    /**
     * Fields are filled by the binder; countdownSubscription travels with the row view so the next
     * bind of that view can cancel it.
     */
    static class ViewHolder {
        @Bind(R.id.title)
        TextView titleTextView;
        @Bind(R.id.badge)
        View badgeView;
        @Bind(R.id.progress)
        TextView progressTextView;
        @Bind(R.id.main_status)
        TextView mainStatusTextView;
        @Bind(R.id.sub_status)
        TextView subStatusTextView;
        @Bind(R.id.action)
        Button actionButton;

        /**
         * Null until the row first starts a countdown; it is not cleared after unsubscribe, and
         * unsubscribing an already-cancelled subscription has no effect.
         */
        Subscription countdownSubscription;
    }
}
