/*
 * Hosts the task pages in a view pager with a tab strip and owns the options menu for whichever
 * task page is shown. Menu actions and activity results go to the current TaskChildFragment, found
 * by using the pager position as an index into the pager adapter's list of task pages. Page
 * changes rebuild the menu, and a local user-badge broadcast redraws the tab titles. A result from
 * creating or editing a task moves the pager to that task's type and puts the page back on its
 * undone list, and a tag result updates currentTag.
 */
package im.yon.playtask.controller.task;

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

import butterknife.Bind;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import im.yon.playtask.R;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.view.adapter.TaskViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends Fragment {

    /**
     * Extra keys and request codes shared with NewTaskActivity and the result handling below.
     */
    public static final String TASK_TYPE_EXTRA = "task_type_extra";
    public static final String TASK_ID_EXTRA = "task_id_extra";
    public static final int NEW_TASK_REQUEST_CODE = 0;
    public static final int EDIT_TASK_REQUEST_CODE = 1;
    public static final int TAG_REQUEST_CODE = 3;

    @Bind(R.id.tabs)       PagerSlidingTabStrip tabs;
    @Bind(R.id.pager)      ViewPager viewPager;

    TaskViewPagerAdapter viewPagerAdapter;

    /**
     * The tag the task pages are filtered by; null shows every task.
     */
    @Nullable
    Tag currentTag;

    public Tag getCurrentTag() {
        return currentTag;
    }

    private BroadcastReceiver badgeReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment with the child fragment manager, so the pages belong to this
        // fragment and the adapter survives view recreation.
        viewPagerAdapter = new TaskViewPagerAdapter(getActivity(), getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_task, container, false);
        ButterKnife.bind(this, view);

        viewPager.setAdapter(viewPagerAdapter);
        // The tab strip reads its titles from the pager, so it is attached only after the adapter
        // is set.
        tabs.setViewPager(viewPager);
        // The new-task / reorder menu belongs to the task page shown, so it is rebuilt on each
        // page change.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActivity().invalidateOptionsMenu();
            }
        });

        // The dungeon tab's title carries the badge count, so titles are redrawn on each change.
        badgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tabs.notifyDataSetChanged();
            }
        };
        // Registered per view and unregistered in onDestroyView, so each built view has one
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(badgeReceiver,
                new IntentFilter(Config.Broadcast.USER_BADGE));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeReceiver);
    }

    /**
     * The task page shown, or null on the dungeon page or before the page exists.
     */
    @Nullable
    TaskChildFragment getCurrentTaskChildFragment() {
        List<TaskChildFragment> taskChildFragments = viewPagerAdapter.getTaskChildFragments();
        int position = viewPager.getCurrentItem();
        // The pager position indexes the task page list directly; with three task pages, position
        // 3 lies past the list and gives null.
        return position < taskChildFragments.size() ? taskChildFragments.get(position) : null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity activity = (MainActivity) getActivity();
        ViewPager mainViewPager = activity.getViewPager();
        TaskChildFragment taskChildFragment = getCurrentTaskChildFragment();

        // load task child fragment menu only when task main fragment and a task page are selected
        if (mainViewPager.getCurrentItem() == 0
                && viewPager.getCurrentItem() != TaskViewPagerAdapter.DUNGEON_POSITION) {
            if (taskChildFragment != null && taskChildFragment.getTaskAdapter().isReorder()) {
                inflater.inflate(R.menu.reorder, menu);
            } else {
                inflater.inflate(R.menu.task, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        final TaskChildFragment taskChildFragment = getCurrentTaskChildFragment();

        // Both actions need a task page; with none shown, the item is not consumed here.
        if (item.getItemId() == R.id.action_new_task && taskChildFragment != null) {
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
                        // Uses the page that was shown when the menu item was chosen, captured
                        // above.
                        intent.putExtra(TaskFragment.TASK_TYPE_EXTRA, taskChildFragment.getTaskType().getValue());
                        // Started from this fragment, so its own onActivityResult gets the result.
                        startActivityForResult(intent, TaskFragment.NEW_TASK_REQUEST_CODE);
                    } else if (clickedAction.equals(activity.getString(R.string.reorder))) {
                        taskChildFragment.getTaskAdapter().setReorder(true);
                        taskChildFragment.getTaskAdapter().notifyDataSetChanged();
                        activity.invalidateOptionsMenu();
                    }
                }
            });
            alert.show(getFragmentManager(), "plus_action");

            consumed = true;
        } else if (item.getItemId() == R.id.action_reorder_done && taskChildFragment != null) {
            // done reorder
            taskChildFragment.endReorder();
        }

        // The reorder-done item is not marked consumed, so it also reaches the default handling.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Times the whole task screen as one analytics page, ended under the same name in onPause.
        MobclickAgent.onPageStart("task");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("task");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAG_REQUEST_CODE) {
            // The tag is read again, so a rename made in TagActivity shows; a result without data
            // means all tags. The pages reload in their onResume, which follows.
            if (currentTag != null) {
                currentTag = Tag.findById(Tag.class, currentTag.getId());
            }
            if (resultCode == Activity.RESULT_OK) {
                currentTag = data == null ? null
                        : Tag.findById(Tag.class, data.getLongExtra(TagActivity.CURRENT_TAG_EXTRA, -1L));
            }
        }
        if ((requestCode == NEW_TASK_REQUEST_CODE || requestCode == EDIT_TASK_REQUEST_CODE)
                && resultCode == Activity.RESULT_OK) {
            // The task type value doubles as the page position; without the extra, page 0 is used.
            int position = data.getIntExtra(TASK_TYPE_EXTRA, 0);
            // Scrolls smoothly to the page of the saved task.
            viewPager.setCurrentItem(position, true);

            List<TaskChildFragment> taskChildFragments = viewPagerAdapter.getTaskChildFragments();

            // The list can be shorter than the position, and a slot can hold null, when that page
            // has not been created; both cases skip the switch.
            if (taskChildFragments.size() > position) {
                TaskChildFragment taskChildFragment = taskChildFragments.get(position);
                if (taskChildFragment == null) {
                    return;
                }
                // switchTask flips back to the undone list and refreshes, so the new or edited
                // task is in view.
                if (taskChildFragment.isShowDone()) {
                    taskChildFragment.switchTask();
                }
            }
        }
        // The default handling runs for every request code; the early return above for a null page
        // skips it.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
