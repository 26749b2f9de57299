/*
 * Renders Task rows with title, score, completion count against the loop limit, a drag handle in
 * reorder mode and a pin toggle. It also turns checkbox taps into completion changes. The adapter
 * holds its own copy of the list it is given, and setTasks replaces that copy wholesale. Flags set
 * by the caller (reorder and undo) change how each row draws but trigger no redraw themselves, so
 * visible rows update only on the next notifyDataSetChanged.
 */
package im.yon.playtask.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import im.yon.playtask.R;
import im.yon.playtask.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends ArrayAdapter<Task> {
    private final Activity context;
    private boolean reorder = false;
    private boolean undo = false;

    public TaskAdapter(Activity context, List<Task> tasks) {
        // The -1 resource id is never used, because getView inflates list_item_task itself. The
        // list is copied, so clear and addAll in setTasks leave the caller's list untouched.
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

        // A row is inflated only when no recycled view is offered. The ViewHolder stored as the
        // tag lets recycled rows skip the findViewById lookups.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.list_item_task, null);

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

        // A loop of 0 means no limit, shown with the unlimited string. Otherwise, for example, 2
        // completions with loop 5 show "2/5".
        if (task.getLoop() == 0) {
            holder.taskLoop.setText(task.getCompletedTimes() + "/" + context.getString(R.string.unlimited));
        } else {
            holder.taskLoop.setText(task.getCompletedTimes() + "/" + task.getLoop());
        }

        if (reorder) {
            holder.dragReorder.setVisibility(View.VISIBLE);
        } else {
            holder.dragReorder.setVisibility(View.GONE);
        }

        // In undo mode a row is checked once it has been completed at least once, and its title
        // dims to 54% opacity. Both branches set state explicitly because a recycled view may
        // still show another task's state.
        if (undo && task.getCompletedTimes() > 0) {
            holder.checkBox.setChecked(true);
            holder.taskTitle.setAlpha(0.54f); // 0x8a / 0xff
        } else {
            holder.checkBox.setChecked(task.isDone());
            holder.taskTitle.setAlpha(1f);
        }

        if (task.isPinned()) {
            holder.pin.setImageResource(R.drawable.pin_checked);
        } else {
            holder.pin.setImageResource(R.drawable.pin_unchecked);
        }

        // Listeners are reattached on every bind, so a recycled row acts on the task it now shows.
        // A tap flips pinned, saves the task and redraws the list.
        holder.pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.setPinned(!task.isPinned());
                task.save();

                notifyDataSetChanged();
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CheckBox cb = (CheckBox) v;
                // By the time onClick runs, the CheckBox has already toggled, so isChecked is the
                // new state. The before and after counts only decide whether to animate; the task
                // itself changes only through setDone.
                int completedTimesBefore = task.getCompletedTimes();
                int completedTimesAfter = completedTimesBefore;

                if (cb.isChecked()) {
                    completedTimesAfter += 1;
                } else {
                    completedTimesAfter -= 1;
                }

                // The checkbox fades out over 600 ms. When the fade ends, opacity is restored,
                // setDone records the new checked state and the list redraws.
                ViewPropertyAnimator fade = v.animate().setDuration(600).alpha(0);

                fade.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setAlpha(1);
                        task.setDone(cb.isChecked());
                        notifyDataSetChanged();
                    }
                });

                // Skip the fade and apply the change at once when the row's state changes visibly
                if (undo) {
                    // With undo on, the change applies at once when the count hits 0, hits the
                    // loop limit, or rises from 0. Example: loop 3, before 0, checked gives after
                    // 1; before is 0, so the change applies immediately.
                    if (completedTimesAfter == 0 ||
                            completedTimesAfter == task.getLoop() ||
                            completedTimesBefore == 0) {
                        // The queued fade is stopped, and the change is applied here instead of
                        // after 600 ms.
                        fade.cancel();
                        task.setDone(cb.isChecked());
                        notifyDataSetChanged();
                    }
                } else {
                    // Without undo, the extra case is leaving a reached limit; the loop != 0 guard
                    // keeps unlimited tasks (loop 0) out of it. Example: loop 3, before 3,
                    // unchecked gives after 2, which matches and applies at once. Before 1,
                    // checked gives after 2, which matches nothing, so the fade runs.
                    if (completedTimesAfter == 0 ||
                            completedTimesAfter == task.getLoop() ||
                            (completedTimesBefore == task.getLoop() && task.getLoop() != 0)) {
                        fade.cancel();
                        task.setDone(cb.isChecked());
                        notifyDataSetChanged();
                    }
                }
            }
        });

        return rowView;
    }

    /**
     * Cached child views of one inflated row, kept as that row's tag.
     */
    private static class ViewHolder {
        public CheckBox checkBox;
        public TextView taskTitle;
        public TextView taskScore;
        public TextView taskLoop;
        public ImageView dragReorder;
        public ImageView pin;
    }

    /**
     * ArrayAdapter's clear and addAll notify by default, so the list redraws with the new tasks.
     */
    public void setTasks(List<Task> tasks) {
        clear();
        addAll(tasks);
    }
}
