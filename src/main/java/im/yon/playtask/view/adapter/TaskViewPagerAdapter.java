/*
 * Supplies the fragments for a tabbed task pager whose page count and titles come from the
 * task_pager_type string array. Position DUNGEON_POSITION holds a DungeonTaskChildFragment, and
 * every other position holds a TaskChildFragment. Each fragment is created in getItem but
 * configured in instantiateItem, which runs whether the fragment manager hands back a new fragment
 * or a restored one. instantiateItem and destroyItem keep taskChildFragments and
 * dungeonTaskChildFragment pointing at the live pages, so the getters give callers direct access
 * to them.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import im.yon.playtask.R;
import im.yon.playtask.controller.dungeon.DungeonTaskChildFragment;
import im.yon.playtask.controller.task.TaskChildFragment;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskViewPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Indexed by pager position; a slot is null while its page is not instantiated, and the
     * dungeon position's slot is never filled.
     */
    private List<TaskChildFragment> taskChildFragments;
    public List<TaskChildFragment> getTaskChildFragments() {
        return taskChildFragments;
    }

    private DungeonTaskChildFragment dungeonTaskChildFragment;
    public DungeonTaskChildFragment getDungeonTaskChildFragment() {
        return dungeonTaskChildFragment;
    }

    public static final int DUNGEON_POSITION = 3;

    public TaskViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        // context must be assigned first, because getCount reads the string array through it; the
        // capacity is only a hint, and the list starts empty.
        taskChildFragments = new ArrayList<>(getCount());
    }

    @Override
    public Fragment getItem(int position) {
        if (position == DUNGEON_POSITION) {
            return new DungeonTaskChildFragment();
        } else {
            return new TaskChildFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment;
        if (position == DUNGEON_POSITION) {
            // super returns the fragment it already holds for this position if there is one, and
            // otherwise calls getItem, so the cast matches getItem's choice for the same position.
            dungeonTaskChildFragment = (DungeonTaskChildFragment) super.instantiateItem(container, position);
            fragment = dungeonTaskChildFragment;
        } else {
            TaskChildFragment taskChildFragment = (TaskChildFragment) super.instantiateItem(container, position);
            // Pads with nulls so the set below cannot go out of range; for position 2 on an empty
            // list it adds three nulls.
            while (taskChildFragments.size() <= position) {
                taskChildFragments.add(null);
            }
            switch (position) {
                case 0:
                    taskChildFragment.setTaskType(Task.TaskType.Daily);
                    break;
                case 1:
                    taskChildFragment.setTaskType(Task.TaskType.Weekly);
                    break;
                case 2:
                    taskChildFragment.setTaskType(Task.TaskType.Normal);
                    break;
                // Any further non-dungeon position, such as 4, falls back to daily tasks.
                default:
                    taskChildFragment.setTaskType(Task.TaskType.Daily);
            }
            taskChildFragments.set(position, taskChildFragment);
            fragment = taskChildFragment;
        }
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // A restored pager hides every page's menu, and super skips the page that stays primary.
        ((Fragment) object).setMenuVisibility(true);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (position != DUNGEON_POSITION) {
            // Drops the reference so the getter no longer exposes a destroyed page; the dungeon
            // reference is kept.
            taskChildFragments.set(position, null);
        }
    }

    @Override
    public int getCount() {
        return context.getResources().getStringArray(R.array.task_pager_type).length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = context.getResources().getStringArray(R.array.task_pager_type)[position];
        if (position == DUNGEON_POSITION) {
            User user = UserUtil.getCurrentUser();
            // Reads the current user's badge total on every call; with a title T and a total of 5
            // the result is "T (5)", and a total of 0 leaves the bare title.
            int badge = user.getBadge().getTotal();
            if (badge > 0) {
                title = String.format("%s (%d)", title, badge);
            }
        }
        return title;
    }
}
