/*
 * Shows one page of tasks for a single task type, split into done and undone lists, with a
 * pull-down tag bar, drag-to-reorder and long-press actions. refresh loads tasks off the main
 * thread, sorts the list currently shown by rank and hands it to the adapter, then update redraws
 * the score, tag header and empty-view texts. The parent TaskFragment supplies the view pager and
 * the current tag, and it receives the results of the edit and tag screens. Reordering changes the
 * in-memory list through drop, and endReorder writes each position back as the rank.
 */
package im.yon.playtask.controller.task;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.R;
import im.yon.playtask.controller.bill.StatisticActivity;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.playtask.view.adapter.TaskAdapter;
import im.yon.yndroid.widget.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own drop listener for drag sorting, and as the list's touch listener that slides the
 * tag bar.
 */
public class TaskChildFragment extends Fragment implements DragSortListView.DropListener, View.OnTouchListener {
    /**
     * The type of task this page lists; its value is also the pager position that triggers update,
     * and it survives recreation through the saved state.
     */
    private Task.TaskType taskType = Task.TaskType.Daily;
    private ViewPager.OnPageChangeListener onPageChangeListener = null;
    private Subscription refreshSubscription = null;
    private BroadcastReceiver userReceiver = null;

    public List<Task> getTasksUndone() {
        return tasksUndone;
    }

    @Bind(R.id.list_view) DragSortListView listView;
    @Bind(R.id.task_switch) ImageButton taskSwitch;
    @Bind(R.id.user_score) TextView userScore;
    EmptyView emptyView;

    @Bind(R.id.tag_wrapper) ViewGroup tagWrapper;
    @Bind(R.id.tag_header) TextView tagHeaderTextView;

    /**
     * Filled only by refresh; a task that is undone but has been completed before appears in both
     * lists.
     */
    List<Task> tasksDone;
    List<Task> tasksUndone;

    public TaskAdapter getTaskAdapter() {
        return taskAdapter;
    }

    TaskAdapter taskAdapter;
    /**
     * Selects which list getCurrentTasks returns; reset to false each time the view is created.
     */
    private boolean showDone;

    public void setTaskType(Task.TaskType taskType){
        this.taskType = taskType;
    }

    public Task.TaskType getTaskType() {
        return taskType;
    }

    public boolean isShowDone() {
        return showDone;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to Daily when the bundle lacks the key.
            taskType = Task.TaskType.valueOf(savedInstanceState.getString("task_type",
                    Task.TaskType.Daily.name()));
        }
        // The adapter is created once per fragment, so a recreated view is given the same adapter
        // with its current tasks.
        taskAdapter = new TaskAdapter(getActivity(), new ArrayList<>());

        userReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update reads resources and views, so broadcasts that arrive while the fragment
                // is detached are ignored.
                if (TaskChildFragment.this.isAdded()) {
                    TaskChildFragment.this.update();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(userReceiver, new IntentFilter(Config.Broadcast.USER_SCORE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; cancelling the load keeps a late result from
        // reaching a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_task_child, container, false);

        ButterKnife.bind(this, viewGroup);

        showDone = false;

        listView.setAdapter(taskAdapter);
        listView.setDropListener(this);
        // The list only animates a removal; the rows shown lose the task through this listener.
        listView.setRemoveListener(which -> {
            getCurrentTasks().remove(which);
            taskAdapter.setTasks(getCurrentTasks());
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListAlertFragment alert = new ListAlertFragment();
            Task t = taskAdapter.getItem(position);
            Activity activity = getActivity();
            List<String> actions = new ArrayList<>();
            actions.add(activity.getString(R.string.new_alarm));
            actions.add(activity.getString(R.string.delete));
            alert.setActions(actions.toArray(new String[actions.size()]));
            // Actions are matched by their label text, so the labels must stay distinct; the task
            // acted on is the one captured at the long press.
            alert.setOnClickListener((dialog, which) -> {
                String action = actions.get(which);
                if (action.equals(activity.getString(R.string.new_alarm))) {
                    Intent intent = new Intent(getContext(), TaskAlarmActivity.class);
                    intent.putExtra(TaskAlarmActivity.TASK_ID_EXTRA, taskAdapter.getItem(position).getId());
                    startActivity(intent);
                } else if (action.equals(activity.getString(R.string.delete))) {
                    // removeItem animates the row out and the remove listener drops it from the
                    // current list; t.delete() is then called on the captured task.
                    listView.removeItem(position);
                    t.delete();
                }
            });
            alert.show(getFragmentManager(), "delete_task");
            return true;
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // While the adapter is in reorder mode, a tap finishes reordering and opens nothing.
            if (taskAdapter.isReorder()) {
                endReorder();
            } else {
                Task t = taskAdapter.getItem(position);
                Activity activity = getActivity();
                Intent intent = new Intent(activity, NewTaskActivity.class);
                intent.putExtra(TaskFragment.TASK_ID_EXTRA, t.getId());
                // Started from the parent fragment, so the EDIT_TASK_REQUEST_CODE result goes to
                // the parent.
                getParentFragment().startActivityForResult(intent, TaskFragment.EDIT_TASK_REQUEST_CODE);
            }
        });

        emptyView = new EmptyView(getContext());

        emptyView.setListView(listView);

        // Assumes the parent is a TaskFragment; the listener is removed again in onDestroyView so
        // the pager stops calling into this fragment.
        final ViewPager viewPager = ((TaskFragment)getParentFragment()).viewPager;
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the page whose position equals this type's value redraws, e.g. a type with
                // value 1 updates when page 1 is selected.
                if (position == taskType.getValue()) {
                    TaskChildFragment.this.update();
                }
            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);
        listView.setOnTouchListener(this);
        // Measuring with spec 0 (UNSPECIFIED) gives the bar's natural height; a top padding of
        // minus that height hides it above the list, and 0 shows it fully.
        tagWrapper.measure(0, 0);
        tagBarHeight = tagWrapper.getMeasuredHeight();
        tagWrapper.setPadding(0, -tagBarHeight, 0, 0);
        return viewGroup;
    }

    /**
     * Touch positions in list pixels; lastMoveY lets each move step be measured from the previous
     * event instead of from the down point.
     */
    private int downY;
    private int moveY;
    private int upY;
    private int lastMoveY;
    private int downX;
    private int upX;
    private int diff;
    private int moveDiff;
    private int tagBarHeight = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every event to the list as well, so scrolling and drag sorting
        // keep working while the bar follows the finger.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastMoveY = (int) event.getY();
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_UP:
                upY = (int) event.getY();
                upX = (int) event.getX();

                // Movements under 50 px on both axes count as taps and leave the bar as it is.
                if (Math.abs(upY - downY) < 50 && Math.abs(upX - downX) < 50) {
                    break;
                }

                // A downward swipe opens the bar fully once more than a fifth of it shows, e.g.
                // height 100 needs padding above -80; any other vertical swipe hides it again.
                if (upY - downY > 0 && tagWrapper.getPaddingTop() > -tagBarHeight * 4 / 5) {
                    tagWrapper.setPadding(0, 0, 0, 0);
                } else if (upY - downY != 0) {
                    tagWrapper.setPadding(0, -tagBarHeight, 0, 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The bar follows the finger only while the list is scrolled to its very top.
                if (isListViewReachTopEdge(listView)) {
                    moveY = (int) event.getY();
                    // The bar moves three quarters of each finger step, e.g. a 40 px step moves
                    // the padding by 30; padding above 0 is refused, and nothing moves until the
                    // finger is more than 50 px from the down point.
                    moveDiff = (moveY - lastMoveY) * 3 / 4;
                    lastMoveY = moveY;
                    diff = moveY - downY;
                    int top = tagWrapper.getPaddingTop() + moveDiff;
                    if (top <= 0 && Math.abs(diff) > 50) {
                        tagWrapper.setPadding(0, top, 0, 0);
                    }
                }
                break;
        }
        return false;
    }


    @OnClick(R.id.tag_wrapper)
    void changeTag() {
        Intent intent = new Intent(getContext(), TagActivity.class);
        intent.putExtra(TagActivity.TYPE_EXTRA, Tag.TASK_TYPE);
        // The current tag's id is passed along under CURRENT_TAG_EXTRA when there is one; with no
        // tag, only the type is sent.
        if (getCurrentTag() != null) {
            intent.putExtra(TagActivity.CURRENT_TAG_EXTRA, getCurrentTag().getId());
        }
        // TAG_REQUEST_CODE also goes to the parent fragment.
        getParentFragment().startActivityForResult(intent, TaskFragment.TAG_REQUEST_CODE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewPager viewPager = ((TaskFragment)getParentFragment()).viewPager;
        // Must match the add in onCreateView, or the pager keeps calling update on a fragment
        // whose views are gone.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    @OnClick(R.id.task_switch)
    public void switchTask() {
        // Toggles between the done and undone lists and tints the button blue while done tasks
        // show; it reloads because refresh sorts only the shown list and gives only that list to
        // the adapter.
        if (showDone) {
            showDone = false;
            taskSwitch.setColorFilter(null);
        } else {
            showDone = true;
            taskSwitch.setColorFilter(getResources().getColor(R.color.yn_blue));
        }
        refresh();
    }

    @OnClick(R.id.user_score)
    public void viewBill() {
        Intent intent = new Intent(getActivity(), StatisticActivity.class);
        getActivity().startActivity(intent);
    }

    public void endReorder() {
        // Each task's index becomes its rank and is saved, so the ascending sort in refresh
        // reproduces the dragged order, e.g. [B, C, A] saves ranks 0, 1, 2 in that order. Does
        // nothing when not reordering.
        if (taskAdapter.isReorder()) {
            List<Task> currentTasks = getCurrentTasks();
            for (int i=0;i<currentTasks.size();i++) {
                Task t = currentTasks.get(i);
                t.setRank(i);
                t.save();
            }

            taskAdapter.setReorder(false);
            taskAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void refresh() {
        // A new load replaces both lists, and the subscriber adds to the fields, so cancelling the
        // previous load keeps its late tasks out of the fresh lists.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        tasksDone = new ArrayList<>();
        tasksUndone = new ArrayList<>();

        Observable<Task> observable;
        // With no tag, all tasks of the current user and this type are loaded; otherwise the tag's
        // tasks are filtered to this type by its value.
        if (getCurrentTag() == null) {
            observable = Task.getAllOfCurrentUser(taskType);
        } else {
            observable = getCurrentTag().getItems(Task.class)
                    .filter(task -> task.getType() == taskType.getValue());
        }

        refreshSubscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Task>() {
                    @Override
                    public void onCompleted() {
                        List<Task> tasksToShow = getCurrentTasks();
                        // Ascending rank, e.g. ranks 2, 0, 1 become 0, 1, 2; the other list stays
                        // unsorted until a later refresh shows it.
                        Collections.sort(tasksToShow, (lhs, rhs) -> lhs.getRank() - rhs.getRank());


                        taskAdapter.setTasks(tasksToShow);

                        update();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load shows only a toast; the lists keep whatever arrived before
                        // the error, and the adapter is not given them.
                        ViewUtil.toast(getActivity(), e.getMessage());
                    }

                    @Override
                    public void onNext(Task task) {
                        // An undone task with completedTimes 2 goes to both lists, so it shows
                        // among the done tasks and still in the undone list; a done task goes only
                        // to the done list.
                        if(task.isDone()) {
                            tasksDone.add(task);
                        } else {
                            if (task.getCompletedTimes() > 0) {
                                tasksDone.add(task);
                            }
                            tasksUndone.add(task);
                        }
                    }
                });

    }

    /**
     * Redraws everything except the list rows: the score (red below zero), the adapter's undo
     * mode, the tag header and the empty-view texts. Called after each load, on a score broadcast
     * and when this page is selected.
     */
    public void update() {
        User currentUser = UserUtil.getCurrentUser();
        if (currentUser.getScore() < 0) {
            userScore.setTextColor(getResources().getColor(R.color.yn_red));
        } else {
            userScore.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }
        userScore.setText(String.valueOf(currentUser.getScore()));
        taskAdapter.setUndo(showDone);
        taskAdapter.notifyDataSetChanged();

        if (getCurrentTag() == null) { // 没有标签
            tagHeaderTextView.setText(R.string.task_tag_header_all);
        } else {
            String template = getString(R.string.task_tag_header_template);
            tagHeaderTextView.setText(String.format(template, getCurrentTag().getName()));
        }

        String title, description;
        if (showDone) {
            title = getString(R.string.fragment_task_child_empty_title_done);
            // Empty-view descriptions come from Umeng online config parameters, keyed by which
            // list is shown.
            description = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "taskDoneEmptyDescription");
        } else {
            title = getString(R.string.fragment_task_child_empty_title);
            description = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "taskUndoneEmptyDescription");
        }
        emptyView.setTitle(title);
        emptyView.setDescription(description);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes made on screens started from here show on return.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void drop(int from, int to) {
        List<Task> currentTasks = getCurrentTasks();
        Task t = currentTasks.remove(from);
        currentTasks.add(to, t);

        taskAdapter.setTasks(currentTasks);
    }

    /**
     * Returns the live list, not a copy, so drop and the remove listener change it in place.
     */
    public List<Task> getCurrentTasks() {
        return showDone ? tasksDone : tasksUndone;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the page's type.
        outState.putString("task_type",taskType.name());
    }

    /**
     * The tag is owned by the parent TaskFragment, so every page filters by the same tag.
     */
    private Tag getCurrentTag() {
        return ((TaskFragment) getParentFragment()).getCurrentTag();
    }


    public boolean isListViewReachTopEdge(DragSortListView listView) {
        boolean result = false;
        // True only when the first row is visible and its top sits flush with the list's top.
        if (listView.getFirstVisiblePosition() == 0) {
            final View topChildView = listView.getChildAt(0);
            result = topChildView.getTop() == 0;
        }
        return result;
    }
}
