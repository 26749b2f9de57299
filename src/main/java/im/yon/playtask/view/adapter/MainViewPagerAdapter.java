package im.yon.playtask.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import im.yon.playtask.controller.MoreFragment;
import im.yon.playtask.controller.task.TaskFragment;
import im.yon.playtask.controller.wish.WishFragment;

/**
 * The main screen's pages, in the order of the bottom tabs: tasks, wishes, more. WishFragment
 * relies on being page 1.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TaskFragment();
            case 1:
                return new WishFragment();
            default:
                return new MoreFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
