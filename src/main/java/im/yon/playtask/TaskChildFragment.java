/*
 * Shows one task type's list inside a pager page, split into done and undone lists, with the
 * user's score and bronze above it. refresh loads the current user's tasks of that type on an IO
 * thread, sorts the list about to be shown by rank, then calls update on the main thread to fill
 * the adapter and the empty-list tip. The switch button toggles between the two lists. Reorder
 * mode lets the user drag rows, and endReorder saves the new order as ranks. A local "user"
 * broadcast re-runs update, and selecting this page in the parent's pager re-runs refresh.
 */
package im.yon.playtask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.adapter.TaskAdapter;
import im.yon.playtask.model.Task;
import im.yon.playtask.model.User;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TaskChildFragment extends Fragment implements DragSortListView.DropListener {

    /**
     * Defaults to Daily, can be replaced through setTaskType, and is written to and read back from
     * the "task_type" saved-state key.
     */
    private Task.TaskType taskType = Task.TaskType.Daily;
    @Bind(R.id.task_switch)    ImageButton taskSwitch;
    @Bind(R.id.user_score)     TextView userScore;
    @Bind(R.id.tips)           TextView tips;
    @Bind(R.id.user_bronze)    TextView userBronze;

    /**
     * When true the page lists tasksDone instead of tasksUndone; onCreateView sets it back to
     * false each time the view is built.
     */
    private boolean showDone;
    /**
     * A task can sit in both lists, because undone tasks already completed at least once are added
     * here too. refresh assigns new lists at its start, so both stay null until the first refresh.
     */
    private List<Task> tasksDone;
    private List<Task> tasksUndone;
    private TaskAdapter taskAdapter;

    public List<Task> getTasksUndone() {
        return tasksUndone;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = null;
    /**
     * The load still running, if any; refresh cancels it before starting another, so two loads
     * never add to the same lists at once.
     */
    private Subscription refreshSubscription = null;

    public void setTaskType(Task.TaskType taskType) {
        this.taskType = taskType;
    }

    public boolean isShowDone() {
        return showDone;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the type after recreation, with Daily as the fallback when the key is absent.
        if (savedInstanceState != null) {
            taskType = Task.TaskType.valueOf(savedInstanceState.getString("task_type", Task.TaskType.Daily.name()));
        }
        // The adapter lives as long as the fragment rather than the view, so the same instance,
        // with its reorder flag, is reattached each time onCreateView runs.
        taskAdapter = new TaskAdapter(getActivity(), new ArrayList<Task>());
        userReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
        // Paired with unregisterReceiver in onDestroy; each local broadcast with action "user"
        // redraws score, bronze and list through update.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userReceiver, new IntentFilter("user"));
    }

    private BroadcastReceiver userReceiver = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending load keeps its completion from calling update after the fragment
        // is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Lets this fragment add the task or reorder menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_task_child, container, false);
        // Binding has to come before any bound field is used, including by listeners set below.
        ButterKnife.bind(this, layout);
        showDone = false;

        // init list view
        DragSortListView listView = (DragSortListView) layout.findViewById(R.id.list_view);
        listView.setAdapter(taskAdapter);
        // A finished drag calls drop, which moves the task inside the list now shown.
        listView.setDropListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // edit or delete a task
                final ListAlertFragment alert = new ListAlertFragment();
                // Held in a final so the dialog callback acts on the task that was pressed, not on
                // whatever sits at that position later.
                final Task t = (Task) taskAdapter.getItem(position);
                final Activity activity = getActivity();
                // The click index maps back to the action text, and the text, not the index,
                // chooses the branch.
                final List<String> actions = new ArrayList<>();
                actions.add(activity.getString(R.string.edit));
                actions.add(activity.getString(R.string.delete));

                alert.setActions(actions.toArray(new String[actions.size()]));
                alert.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String clickedAction = actions.get(which);
                        if (clickedAction.equals(activity.getString(R.string.edit))) {
                            Intent intent = new Intent(activity, NewTaskActivity.class);
                            intent.putExtra(TaskFragment.TASK_ID_EXTRA, t.getId());
                            // Started through the parent so the parent fragment, not this page,
                            // receives the result.
                            getParentFragment().startActivityForResult(intent, TaskFragment.EDIT_TASK_REQUEST_CODE);
                        } else if (clickedAction.equals(activity.getString(R.string.delete))) {
                            t.delete();
                            // Reloads so the deleted task leaves the list.
                            refresh();
                        }
                    }
                });
                alert.show(getFragmentManager(), "delete_task");
               // Returning true consumes the long press so it does not also count as an item
               // click.
               return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While reordering, a tap on any row ends reorder mode and saves the order.
                if (taskAdapter.isReorder()) {
                    endReorder();
                }
            }
        });

        // register page change listener
        ViewPager pager = ((TaskFragment) getParentFragment()).viewPager;
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page positions are compared with task type values, so a page refreshes only when
                // its own tab is chosen; a page whose type value is 1 reloads when position 1 is
                // selected.
                if (position == taskType.getValue()) {
                    refresh();
                }
            }
        };
        // Removed again in onDestroyView, so each built view leaves one listener on the pager at a
        // time.
        pager.addOnPageChangeListener(onPageChangeListener);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewPager pager = ((TaskFragment) getParentFragment()).viewPager;
        // Without this, a page whose view is gone would keep refreshing on later page changes.
        pager.removeOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity activity = (MainActivity) getActivity();
        ViewPager viewPager = activity.viewPager;

        // load task child fragment menu only when task main fragment is selected
        if (viewPager.getCurrentItem() == 0) {
            if (taskAdapter.isReorder()) {
                inflater.inflate(R.menu.reorder, menu);
            } else {
                inflater.inflate(R.menu.task, menu);
            }
        }
    }

    @OnClick(R.id.task_switch)
    public void switchTask() {
        // Toggles between the two lists; a blue tint on the button marks the done list, and a null
        // filter clears it.
        if (showDone) {
            showDone = false;
            taskSwitch.setColorFilter(null);
        } else {
            showDone = true;
            taskSwitch.setColorFilter(getResources().getColor(R.color.blue));
        }
        // Reloads and redraws so the list matching the new showDone appears.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // The new-task item opens a two-choice dialog instead of acting directly.
        if (item.getItemId() == R.id.action_new_task) {
            // new task or reorder
            final ListAlertFragment alert = new ListAlertFragment();
            final List<String> actions = new ArrayList<>();
            actions.add(getString(R.string.new_task));
            actions.add(getString(R.string.reorder));

            alert.setActions(actions.toArray(new String[actions.size()]));
            alert.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String clickedAction = actions.get(which);
                    Activity activity = getActivity();
                    if (clickedAction.equals(activity.getString(R.string.new_task))) {
                        Intent intent = new Intent(activity, NewTaskActivity.class);
                        // Passes this page's type value so the new task is created with it.
                        intent.putExtra(TaskFragment.TASK_TYPE_EXTRA, taskType.getValue());
                        getParentFragment().startActivityForResult(intent, TaskFragment.NEW_TASK_REQUEST_CODE);
                    } else if (clickedAction.equals(activity.getString(R.string.reorder))) {
                        // Entering reorder mode redraws the rows and rebuilds the options menu,
                        // which onCreateOptionsMenu then fills with the reorder menu.
                        taskAdapter.setReorder(true);
                        taskAdapter.notifyDataSetChanged();
                        activity.invalidateOptionsMenu();
                    }
                }
            });
            alert.show(getFragmentManager(), "plus_action");

            consumed = true;
        } else if (item.getItemId() == R.id.action_reorder_done) {
            // done reorder
            endReorder();
        }

        // Items not consumed here, including reorder done, still go to the default handling.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the order on screen: each task's rank becomes its index, so after dragging the third
     * of three tasks to the top the new order gets ranks 0, 1 and 2. It then leaves reorder mode
     * and rebuilds the menu; outside reorder mode it does nothing.
     */
    private void endReorder() {
        if (taskAdapter.isReorder()) {
            List<Task> currentTasks = getCurrentTasks();
            for (int i = 0; i < currentTasks.size(); i++) {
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
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        tasksDone = new ArrayList<>();
        tasksUndone = new ArrayList<>();
        // Each emitted task is sorted into one or both lists on the IO thread before anything
        // reaches the main thread.
        refreshSubscription = Task.getAllOfCurrentUser(taskType).doOnNext(new Action1<Task>() {
                    @Override
                    public void call(Task task) {
                        // Done tasks go only to tasksDone; an undone task already completed, for
                        // example twice, goes to both lists.
                        if (task.isDone()) {
                            tasksDone.add(task);
                        } else {
                            if (task.getCompletedTimes() > 0) {
                                tasksDone.add(task);
                            }
                            tasksUndone.add(task);
                        }
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Only the list to be shown, chosen by showDone at completion time, is
                        // sorted by ascending rank, with the subtraction serving as the int
                        // comparison.
                        List<Task> tasksToShow = getCurrentTasks();
                        Collections.sort(tasksToShow, new Comparator<Task>() {
                            @Override
                            public int compare(Task lhs, Task rhs) {
                                return lhs.getRank() - rhs.getRank();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Task>() {
                    @Override
                    public void onCompleted() {
                        // Emissions are ignored on the main thread; only completion matters, and
                        // it is what renders the lists. An error ends the load without calling
                        // update.
                        update();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Task task) {
                    }
                });
    }

    /**
     * Reads the current user each call, so it also serves the "user" broadcast when only score or
     * bronze changed, and it pushes whichever list showDone selects into the adapter.
     */
    public void update() {
        User currentUser = UserUtil.getCurrentUser();
        // user score
        if (currentUser.getScore() < 0) {
            userScore.setTextColor(getResources().getColor(R.color.red));
        } else {
            userScore.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }
        userScore.setText(String.valueOf(currentUser.getScore()));
        userBronze.setText(String.valueOf(currentUser.getBronze()));

        // task list
        List<Task> tasksToShow = getCurrentTasks();
        // The adapter gets the showDone flag before it gets the tasks, so rows are drawn for the
        // right list.
        taskAdapter.setUndo(showDone);
        taskAdapter.setTasks(tasksToShow);
        taskAdapter.notifyDataSetChanged();

        // An empty list shows a tip. The text comes from online config under a key for the done or
        // undone case, and an empty config value falls back to built-in text.
        if (tasksToShow.size() == 0) {
            tips.setVisibility(View.VISIBLE);
            String tipsContent;
            if (showDone) {
                tipsContent = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "taskDoneTips");
                if ("".equals(tipsContent)) {
                    tipsContent = "已完成的任务会出现在这里";
                }
            } else {
                tipsContent = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "taskUndoneTips");
                if ("".equals(tipsContent)) {
                    tipsContent = "暂没有任务";
                }
            }
            tips.setText(tipsContent);
        } else {
            tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the page resumes, which includes returning from NewTaskActivity.
        refresh();
        // The page name carries the type value, so each task type is timed as its own analytics
        // page; onPause ends the same name.
        MobclickAgent.onPageStart("task" + taskType.getValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("task" + taskType.getValue());
    }

    /**
     * Moves the dragged task within the list shown. With [A, B, C], from 0 to 2 removes A to give
     * [B, C], then inserts at 2 to give [B, C, A]. Ranks are saved only later, by endReorder.
     */
    @Override
    public void drop(int from, int to) {
        List<Task> currentTasks = getCurrentTasks();
        Task t = currentTasks.remove(from);
        currentTasks.add(to, t);
        taskAdapter.setTasks(currentTasks);
    }

    public List<Task> getCurrentTasks() {
        // Returns the fragment's own list, so drop, endReorder and the sort in refresh change it
        // in place.
        return showDone ? tasksDone : tasksUndone;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same type after recreation.
        outState.putString("task_type", taskType.name());
    }


}
