/*
 * Supplies a view pager with one task list page per task type. It keeps a position-indexed list of
 * the fragments currently attached, which other code reaches through getTaskChildFragments. Page
 * count and titles come from the task_type string array. instantiateItem gives each fragment its
 * type and records it in its slot; destroyItem resets that slot to null, so entries can be null
 * for pages not currently live.
 */
package im.yon.playtask.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import im.yon.playtask.R;
import im.yon.playtask.TaskChildFragment;
import im.yon.playtask.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private List<TaskChildFragment> taskChildFragments;

    public List<TaskChildFragment> getTaskChildFragments() {
        return taskChildFragments;
    }

    public TaskViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
        // context must already be set, since getCount reads resources through it. The count is
        // only an initial capacity, and the list itself starts empty.
        taskChildFragments = new ArrayList<>(getCount());
    }

    @Override
    public Fragment getItem(int position) {
        return new TaskChildFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The type is set here rather than in getItem because the superclass can hand back a
        // fragment restored from saved state without calling getItem, and that fragment still
        // needs its type.
        TaskChildFragment taskChildFragment = (TaskChildFragment) super.instantiateItem(container, position);

        // The list is padded with nulls so set(position) works when pages arrive out of order. For
        // example, if position 2 comes first, slots 0 to 2 are created.
        while (taskChildFragments.size() <= position) {
            taskChildFragments.add(null);
        }

        switch (position) {
            case 0:
                taskChildFragment.setTaskType(Task.TaskType.Daily); // Daily
                break;
            case 1:
                taskChildFragment.setTaskType(Task.TaskType.Weekly); // Weekly
                break;
            case 2:
                taskChildFragment.setTaskType(Task.TaskType.Normal); // Normal
                break;
            // Any position beyond 2 falls back to the daily type.
            default:
                taskChildFragment.setTaskType(Task.TaskType.Daily);
                break;
        }

        taskChildFragments.set(position, taskChildFragment);

        return taskChildFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Clearing the slot keeps a destroyed fragment from being reached through
        // getTaskChildFragments.
        taskChildFragments.set(position, null);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getStringArray(R.array.task_type)[position];
    }

    @Override
    public int getCount() {
        return context.getResources().getStringArray(R.array.task_type).length;
    }
}
