/*
 * Renders tasks as list rows showing the title, the score, the completion count against the loop
 * limit, any alarm time, and pin and checkbox controls. The adapter keeps its own copy of the
 * tasks, and setTasks replaces that copy. The reorder and undo flags are set from outside and
 * change how every row is drawn on the next refresh. Pin and checkbox clicks change the task and
 * then call notifyDataSetChanged, so the list redraws from task state. Click listeners are
 * attached again on each getView because a recycled row may now show a different task.
 */
package im.yon.playtask.view.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskAlarm;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends ArrayAdapter<Task> {
    private Activity context;
    /**
     * When set, each row shows its drag handle.
     */
    private boolean reorder = false;
    /**
     * When set, rows show tasks completed at least once as checked, and the checkbox uses the undo
     * rules for skipping its fade.
     */
    private boolean undo = false;

    public TaskAdapter(Activity context, List<Task> tasks) {
        // The list is copied, so the adapter's own clear and addAll calls leave the caller's list
        // unchanged.
        super(context, -1, new ArrayList<>(tasks));
        this.context = context;
    }

    public void setReorder(boolean reorder) {
        this.reorder = reorder;
    }

    public boolean isReorder() {
        return reorder;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_item_task, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            viewHolder.taskTitle = (TextView) rowView.findViewById(R.id.task_title);
            viewHolder.taskScore = (TextView) rowView.findViewById(R.id.task_score);
            viewHolder.taskLoop = (TextView) rowView.findViewById(R.id.task_loop);
            viewHolder.dragReorder = (ImageView) rowView.findViewById(R.id.drag_reorder);
            viewHolder.pin = (ImageView) rowView.findViewById(R.id.pin);
            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        final Task task = getItem(position);
        holder.taskTitle.setText(task.getTitle());
        holder.taskScore.setText("+" + task.getScore());
        // A loop of 0 means no limit: 2 completions show "2/" followed by the unlimited text,
        // while a loop of 5 shows "2/5".
        if (task.getLoop() == 0) {
            holder.taskLoop.setText(task.getCompletedTimes() + "/" + context.getString(R.string.unlimited));
        } else {
            holder.taskLoop.setText(task.getCompletedTimes() + "/" + task.getLoop());
        }

        TaskAlarm alarm = TaskAlarm.getAlarmOfTask(task.getId());
        // A deleted alarm is treated the same as no alarm.
        if (alarm != null && !alarm.isDeleted()) {
            String loopText = holder.taskLoop.getText().toString();
            // Appends the alarm time padded to two digits, so 7 and 5 become ", 07:05", followed
            // by "@" and the repeat text when the alarm repeats.
            loopText += String.format(", %02d:%02d", alarm.getHour(), alarm.getMinute());
            if (alarm.isRepeat()) {
                loopText += String.format("@%s", alarm.formatRepeat(getContext()));
            }
            holder.taskLoop.setText(loopText);
        }

        if (reorder) {
            holder.dragReorder.setVisibility(View.VISIBLE);
        } else {
            holder.dragReorder.setVisibility(View.GONE);
        }

        // In undo mode, a task completed at least once is shown checked with a dimmed title,
        // whatever isDone returns.
        if (undo && task.getCompletedTimes() > 0) {
            holder.checkBox.setChecked(true);
            holder.taskTitle.setAlpha(0.54f);
        } else {
            holder.checkBox.setChecked(task.isDone());
            holder.taskTitle.setAlpha(1.0f);
        }

        if (task.isPinned()) {
            holder.pin.setImageResource(R.drawable.pin_checked);
        } else {
            holder.pin.setImageResource(R.drawable.pin_unchecked);
        }

        holder.pin.setOnClickListener(v -> {
            // The pin state is saved right away, and the redraw picks the matching icon.
            task.setPinned(!task.isPinned());
            task.save();

            TaskAdapter.this.notifyDataSetChanged();
        });

        holder.checkBox.setOnClickListener(v -> {
            final CheckBox checkBox = (CheckBox) v;
            // The checkbox has already flipped when this runs, so checked means one completion
            // more and unchecked means one fewer.
            int completedTimesBefore = task.getCompletedTimes();
            int completedTimesAfter = completedTimesBefore;
            if (checkBox.isChecked()) {
                completedTimesAfter++;
            } else {
                completedTimesAfter--;
            }

            // By default the checkbox fades out over 600 ms and setDone runs when the fade ends;
            // alpha is then restored so the recycled view stays visible.
            final ViewPropertyAnimator fade = v.animate().setDuration(600).alpha(0f);

            fade.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setAlpha(1f);
                    task.setDone(checkBox.isChecked());
                    TaskAdapter.this.notifyDataSetChanged();
                }
            });

            // Skip the fade when the row's completion state changes
            if (undo) {
                // Undo mode with loop 3: going from 1 to 0 or from 2 to 3 applies at once, as does
                // any change starting from 0 completions, while going from 1 to 2 keeps the fade.
                if (completedTimesAfter == 0 ||
                    completedTimesAfter == task.getLoop() ||
                    completedTimesBefore == 0) {
                    fade.cancel();
                    task.setDone(checkBox.isChecked());
                    TaskAdapter.this.notifyDataSetChanged();
                }
            } else {
                // Here && binds tighter than ||, so leaving a full count skips the fade only for a
                // limited loop. With loop 3, going from 2 to 3 or from 3 to 2 applies at once and
                // going from 1 to 2 fades; with loop 0, only a drop to 0 applies at once.
                if (completedTimesAfter == 0 ||
                    completedTimesAfter == task.getLoop() ||
                    completedTimesBefore == task.getLoop() && task.getLoop() != 0) {
                    fade.cancel();
                    task.setDone(checkBox.isChecked());
                    TaskAdapter.this.notifyDataSetChanged();
                }
            }
        });

        return rowView;
    }

    public void setTasks(List<Task> tasks) {
        // Replaces the rows with the given tasks; ArrayAdapter's clear and addAll each notify the
        // list by default.
        clear();
        addAll(tasks);
    }

    private static class ViewHolder {
        public CheckBox checkBox;
        public TextView taskTitle;
        public TextView taskScore;
        public TextView taskLoop;
        public ImageView dragReorder;
        public ImageView pin;
    }
}
