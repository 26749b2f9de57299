/*
 * Lets the user edit the alarm of one task as a grouped table: a settings section and, for a saved
 * alarm, a delete row. onCreate loads the task and its stored alarm, or builds a new unsaved one
 * with defaults, and the adapter then asks the delegate methods for sections, rows and cell
 * content. The toggle and the dialogs write straight into the shared taskAlarm and refresh the
 * adapter. Nothing is stored until the save menu item saves and schedules the alarm, or the delete
 * row deletes and unschedules it; both then finish the activity.
 */
package im.yon.playtask.controller.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskAlarm;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;

import org.joda.time.DateTime;

public class TaskAlarmActivity extends AppCompatActivity implements GroupedTableViewAdapter.Delegate {
    public static final String TASK_ID_EXTRA = "task_id";

    /**
     * Filled by the generated binder when ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.list_view)
    ListView listView;

    GroupedTableViewAdapter groupedTableViewAdapter;

    Task task;
    /**
     * The single working copy that every cell, dialog, toggle, save and delete reads or changes.
     */
    TaskAlarm taskAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_alarm);
        ButterKnife.bind(this);

        // The same id keys both the task lookup and the alarm lookup.
        long taskId = getIntent().getLongExtra(TASK_ID_EXTRA, -1);
        task = Task.findById(Task.class, taskId);
        taskAlarm = TaskAlarm.getAlarmOfTask(taskId);
        // With no stored alarm, a new one is built in memory only. It takes the current time
        // (opened at 14:05 it shows 14:05), sound on, and the task title as its label.
        if (taskAlarm == null) {
            taskAlarm = new TaskAlarm();
            taskAlarm.setTask(task);
            DateTime now = new DateTime();
            taskAlarm.setHour(now.getHourOfDay());
            taskAlarm.setMinute(now.getMinuteOfHour());
            // Only daily tasks get all seven days preset; other task types leave the repeat days
            // unset here.
            if (task.getType() == Task.TaskType.Daily.getValue()) {
                taskAlarm.setSunday(true);
                taskAlarm.setMonday(true);
                taskAlarm.setTuesday(true);
                taskAlarm.setWednesday(true);
                taskAlarm.setThursday(true);
                taskAlarm.setFriday(true);
                taskAlarm.setSaturday(true);
            }
            taskAlarm.setSound(true);
            taskAlarm.setLabel(task.getTitle());
        }

        // Created only after taskAlarm is set, because the delegate methods below dereference it.
        groupedTableViewAdapter = new GroupedTableViewAdapter(this, this, listView);
    }

    // The delete section is shown only for a saved, non-deleted alarm
    @Override
    public int numberOfSections() {
        // A null id means the alarm has never been saved, as with the one built in onCreate.
        return taskAlarm.getId() != null && !taskAlarm.isDeleted() ? 2 : 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // Section 0 holds the four setting rows (time, repeat, label, sound), section 1 the single
        // delete row, and any other section has no rows.
        switch (section) {
            case 0:
                return 4;
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public void configureCell(StaticTableViewCell cell, IndexPath indexPath) {
        if (indexPath.section == 0) {
            switch (indexPath.row) {
                case 0:
                    cell.setTitle(getString(R.string.activity_task_alarm_time));
                    // Zero-padded 24-hour text whatever the device setting, e.g. hour 9 and minute
                    // 5 show as "09:05".
                    cell.setRightDescription(String.format("%02d:%02d", taskAlarm.getHour(), taskAlarm.getMinute()));
                    break;
                case 1:
                    cell.setTitle(getString(R.string.activity_task_alarm_repeat));
                    cell.setRightDescription(taskAlarm.formatRepeat(this));
                    break;
                case 2:
                    cell.setTitle(getString(R.string.activity_task_alarm_label));
                    cell.setRightDescription(taskAlarm.getLabel());
                    break;
                case 3:
                    cell.setTitle(getString(R.string.activity_task_alarm_sound));
                    cell.getToggle().setChecked(taskAlarm.isSound());
                    // Changes only the in-memory alarm; the new value is stored only when the save
                    // menu item is used.
                    cell.setToggleListener((buttonView, isChecked) -> taskAlarm.setSound(isChecked));
                    break;
            }
        } else if (indexPath.section == 1 && indexPath.row == 0) {
            // The delete row has no title; a centred red text view is added to the cell instead.
            TextView textView = new TextView(this);
            textView.setText(R.string.activity_task_alarm_delete);
            textView.setTextColor(getResources().getColor(R.color.yn_red));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cell.addView(textView, layoutParams);
        }
    }

    @Override
    public boolean isCellEnabled(IndexPath indexPath) {
        // Every row is clickable, but a click on the sound row (row 3) matches no case in
        // onCellClicked and so does nothing.
        return true;
    }

    @Override
    public String titleHeaderForSection(int section) {
        // Empty strings are returned for every section's header and footer.
        return "";
    }

    @Override
    public String titleFooterForSection(int section) {
        return "";
    }

    @Override
    public void onCellClicked(IndexPath indexPath) {
        if (indexPath.section == 0) {
            switch (indexPath.row) {
                case 0:
                    // The picker opens at the alarm's current time, and only its time-set callback
                    // changes the alarm and redraws the table.
                    TimePickerFragment timePicker = new TimePickerFragment();
                    timePicker.setHour(taskAlarm.getHour());
                    timePicker.setMinute(taskAlarm.getMinute());
                    timePicker.setOnTimeSetListener((view, hourOfDay, minute) -> {
                        taskAlarm.setHour(hourOfDay);
                        taskAlarm.setMinute(minute);
                        groupedTableViewAdapter.notifyDataSetChanged();
                    });
                    timePicker.show(getSupportFragmentManager(), "time_picker");
                    break;
                case 1:
                    RepeatPickerFragment repeatPicker = new RepeatPickerFragment();
                    repeatPicker.setTaskAlarm(taskAlarm);
                    // The fragment has already copied the chosen days into taskAlarm before
                    // calling this listener, so the listener only redraws.
                    repeatPicker.setOnClickListener((dialog, which) -> groupedTableViewAdapter.notifyDataSetChanged());
                    repeatPicker.show(getSupportFragmentManager(), "repeat_picker");
                    break;
                case 2:
                    AlertFragment labelFragment = new AlertFragment();
                    EditText input = new EditText(this);
                    input.setText(taskAlarm.getLabel());
                    input.setHint(R.string.activity_task_alarm_label);
                    // Puts the cursor at the end of the existing label.
                    input.setSelection(taskAlarm.getLabel().length());
                    labelFragment.setInput(input);
                    labelFragment.setTitle(getString(R.string.activity_task_alarm_label));
                    labelFragment.setOnClickListener((dialog, which) -> {
                        String label = input.getText().toString();
                        // An empty entry keeps the previous label: clearing the field and
                        // confirming leaves a label of "Read" unchanged, so the label cannot be
                        // emptied here.
                        if (!label.equals("")) {
                            taskAlarm.setLabel(label);
                        }
                        groupedTableViewAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    });
                    labelFragment.show(getSupportFragmentManager(), "label");
                    break;
            }
        } else if (indexPath.section == 1 && indexPath.row == 0) {
            // Reachable only while the delete section is shown, that is, for a saved alarm not
            // marked deleted.
            taskAlarm.delete();
            taskAlarm.unschedule(TaskAlarmActivity.this);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_alarm) {
            // The deleted flag is cleared before saving, so an alarm that reports isDeleted is
            // stored as active again.
            taskAlarm.setDeleted(false);
            taskAlarm.save();
            // Scheduling follows the save, for a new alarm and for an edited one alike.
            taskAlarm.schedule(TaskAlarmActivity.this);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a time picker. The caller sets hour, minute and the listener before show, and
     * onCreateDialog reads them when the dialog is built.
     */
    public static class TimePickerFragment extends DialogFragment {
        int hour;
        int minute;
        TimePickerDialog.OnTimeSetListener onTimeSetListener;

        public void setHour(int hour) {
            this.hour = hour;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
            this.onTimeSetListener = onTimeSetListener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Whether the clock is 12- or 24-hour follows the device setting.
            return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * Shows a weekday checklist that edits a local copy of the alarm's seven day flags and writes
     * them back only on confirm.
     */
    public static class RepeatPickerFragment extends DialogFragment {
        TaskAlarm taskAlarm;
        DialogInterface.OnClickListener onClickListener;

        public void setTaskAlarm(TaskAlarm taskAlarm) {
            this.taskAlarm = taskAlarm;
        }

        public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Sunday to Saturday; this order must match R.array.week and the indexes 0 to 6 used
            // in the confirm handler.
            final boolean[] checkedItems = new boolean[]{
                    taskAlarm.isSunday(),
                    taskAlarm.isMonday(),
                    taskAlarm.isTuesday(),
                    taskAlarm.isWednesday(),
                    taskAlarm.isThursday(),
                    taskAlarm.isFriday(),
                    taskAlarm.isSaturday()
            };
            // Ticking boxes changes only the local array, so Cancel discards every change and
            // Confirm copies all seven flags at once.
            builder.setTitle(R.string.activity_task_alarm_repeat)
                    .setMultiChoiceItems(R.array.week, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked)
                    .setNegativeButton(R.string.activity_task_alarm_cancel, null)
                    .setPositiveButton(R.string.activity_task_alarm_confirm, (dialog, which) -> {
                        taskAlarm.setSunday(checkedItems[0]);
                        taskAlarm.setMonday(checkedItems[1]);
                        taskAlarm.setTuesday(checkedItems[2]);
                        taskAlarm.setWednesday(checkedItems[3]);
                        taskAlarm.setThursday(checkedItems[4]);
                        taskAlarm.setFriday(checkedItems[5]);
                        taskAlarm.setSaturday(checkedItems[6]);

                        // setOnClickListener must have been called before the dialog is confirmed,
                        // or this call fails on a null listener.
                        onClickListener.onClick(dialog, which);
                    });
            return builder.create();
        }
    }
}
