/*
 * Form screen that creates a task or replaces an existing one. onCreate binds the views and shows
 * a guide text from online config. It then looks up the task id from the intent in the background
 * and fills the form when the task is found. selectTag sends the current tag ids to
 * TagSelectActivity, and onActivityResult swaps in the returned tags. done validates the title,
 * score and loop, saves a new Task, attaches the tags and returns the task's type to the caller.
 * The fields task and tags are shared state: the lookup sets them, and selectTag and done read
 * them.
 */
package im.yon.playtask.controller.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Creates a task, or edits an existing one when task_id_extra names a stored task.
 */
public class NewTaskActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in selectTag and checked in onActivityResult
     * to recognise the tag picker's reply.
     */
    public static final int TAG_REQUEST = 0;

    @Bind(R.id.task_title)
    EditText taskTitle;
    @Bind(R.id.task_score)
    EditText taskScore;
    @Bind(R.id.task_type)
    Spinner taskType;
    @Bind(R.id.task_loop)
    EditText taskLoop;
    @Bind(R.id.tips)
    TextView tips;
    @Bind(R.id.task_tags)
    TextView tagsTextView;
    /**
     * The current tag selection. It starts empty, is replaced by the loaded task's tags or the
     * picker's result, is shown joined in tagsTextView and is attached to the saved task in done.
     */
    List<Tag> tags = new ArrayList<>();

    /**
     * Set only in edit mode, once the lookup finds the task.
     */
    Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);

        // Must come after setContentView so the ids are found in the inflated layout; it fills the
        // @Bind fields and wires the two @OnClick methods.
        ButterKnife.bind(this);

        // A missing extra gives id 0.
        final long taskId = getIntent().getLongExtra(TaskFragment.TASK_ID_EXTRA, 0);

        // The guide text is whatever the online config parameter "newTaskGuide" holds.
        tips.setText(OnlineConfigAgent.getInstance().getConfigParams(this, "newTaskGuide"));

        // Looks the task up on an io thread and fills the form on the main thread. Errors are
        // ignored, which leaves the form empty.
        Observable.just(null)
                .flatMap(new Func1<Object, Observable<Task>>() {
                    @Override
                    public Observable<Task> call(Object o) {
                        // Runs on the io scheduler set by subscribeOn below; the result is wrapped
                        // whether or not it is null, so onNext gets exactly one call.
                        Task task = Task.findById(Task.class, taskId);
                        return Observable.just(task);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Task>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Task task) {
                        NewTaskActivity activity = NewTaskActivity.this;
                        // No task found means new-task mode; the spinner is preselected from
                        // task_type_extra, which defaults to position 0.
                        if (task == null) {
                            int type = activity.getIntent().getIntExtra(TaskFragment.TASK_TYPE_EXTRA, 0);
                            taskType.setSelection(type);
                        } else {
                            activity.setTitle(activity.getString(R.string.modify_task));
                            activity.task = task;
                            taskTitle.setText(task.getTitle());
                            taskScore.setText(String.valueOf(task.getScore()));
                            taskType.setSelection(task.getType());
                            taskLoop.setText(String.valueOf(task.getLoop()));
                            activity.tags = task.getTags();
                        }
                        // Joins each Tag's string form, so two tags show as "a, b"; in new-task
                        // mode the list is still empty and the text is cleared.
                        tagsTextView.setText(TextUtils.join(", ", tags));
                    }
                });
    }

    @OnClick(R.id.task_tags)
    public void selectTag() {
        Intent intent = new Intent(this, TagSelectActivity.class);
        // Collects the current tag ids so the picker can open with them already selected.
        ArrayList<Long> ids = new ArrayList<>();
        for (Tag tag : tags) {
            ids.add(tag.getId());
        }
        intent.putExtra(TagSelectActivity.TYPE_EXTRA, Tag.TASK_TYPE);
        intent.putExtra(TagSelectActivity.SELECTED_TAG_IDS_EXTRA, ids);
        startActivityForResult(intent, TAG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAG_REQUEST && resultCode == RESULT_OK) {
            // Data is read only on RESULT_OK, so a cancelled pick keeps the previous tags.
            List<Integer> tagIds = data.getIntegerArrayListExtra(TagSelectActivity.SELECTED_TAG_IDS_EXTRA);
            // Replaces the whole tag list with the returned selection.
            tags = Tag.getTags(tagIds);
            tagsTextView.setText(TextUtils.join(", ", tags));
        }
    }

    @OnClick(R.id.done)
    public void done() {
        String title = taskTitle.getText().toString();
        String score = taskScore.getText().toString();
        int loop;

        // The checks run in order: title, then score, then loop. The first failure shows a toast
        // and nothing is saved.
        if ("".equals(title)) {
            ViewUtil.toast(this, getString(R.string.alert_no_title));
        } else if ("".equals(score)) {
            ViewUtil.toast(this, getString(R.string.alert_no_score));
        } else {
            String rawLoop = taskLoop.getText().toString();
            // An empty loop field means 1.
            if ("".equals(rawLoop)) {
                loop = 1;
            } else {
                try {
                    // For example "3" gives 3, and "-2" gives -2, which Daily and Weekly later
                    // raise to 1; "abc" shows a toast and returns without saving.
                    loop = Integer.parseInt(rawLoop);
                } catch (NumberFormatException e) {
                    ViewUtil.toast(this, getString(R.string.alert_wrong_loop));
                    return;
                }
            }
            Task.TaskType tt;
            int type = taskType.getSelectedItemPosition();
            // Spinner positions 0, 1 and 2 map to Daily, Weekly and Normal. Daily and Weekly loops
            // are raised to at least 1 (0 or -3 becomes 1), while Normal keeps the entered value.
            if (type == 0) {
                tt = Task.TaskType.Daily;
                loop = loop < 1 ? 1: loop;
            } else if (type == 1) {
                tt = Task.TaskType.Weekly;
                loop = loop < 1 ? 1: loop;
            } else if (type == 2) {
                tt = Task.TaskType.Normal;
            } else {
                // Any other position falls back to Daily, without the loop floor applied above.
                tt = Task.TaskType.Daily;
            }
            try {
                // The score is parsed here, so "12" becomes 12, while "1.5" throws
                // NumberFormatException and the catch below shows a toast. The throw happens
                // before delete, so the old task is kept.
                Task t = new Task(title, Integer.parseInt(score), tt, loop);
                // Editing deletes the old record and saves a new one that carries over the pinned
                // state and rank.
                if (task != null) {
                    task.delete();
                    t.setPinned(task.isPinned());
                    t.setRank(task.getRank());
                }
                // Tags are attached only after this save, one tag call per entry in the current
                // list.
                t.save();
                for (Tag tag : tags) {
                    t.tag(tag);
                }

                Intent data = new Intent();
                // The saved task's type is returned to the caller.
                data.putExtra(TaskFragment.TASK_TYPE_EXTRA, t.getType());
                setResult(RESULT_OK, data);

                // Closes the form, so the caller receives the result set above.
                finish();
            } catch (NumberFormatException e) {
                ViewUtil.toast(this, getString(R.string.alert_wrong_score));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause measure the time this screen is in the
        // foreground under the analytics page name "new_task".
        MobclickAgent.onPageStart("new_task");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("new_task");
    }
}
