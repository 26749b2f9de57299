/*
 * Supplies the statistic pager with one StatisticChildFragment per period, ordered day, week,
 * month and year. The page count and the titles both come from the period_type string array, so
 * that array's length and order must match the four cases in getItem. getItem builds a new
 * fragment on every call and sets its period before the fragment manager attaches it.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import im.yon.playtask.R;
import im.yon.playtask.controller.bill.StatisticChildFragment;
import im.yon.playtask.model.task.Statistic;

public class StatisticViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;

    public StatisticViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        StatisticChildFragment fragment = new StatisticChildFragment();
        // A position above 3 still returns a fragment, but one with no period set.
        switch (position) {
            case 0:
                fragment.setPeriod(Statistic.Period.Day);
                break;
            case 1:
                fragment.setPeriod(Statistic.Period.Week);
                break;
            case 2:
                fragment.setPeriod(Statistic.Period.Month);
                break;
            case 3:
                fragment.setPeriod(Statistic.Period.Year);
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title at each position is the array entry at the same index, so entry 0 labels the
        // day page.
        return context.getResources().getStringArray(R.array.period_type)[position];
    }

    @Override
    public int getCount() {
        return context.getResources().getStringArray(R.array.period_type).length;
    }
}
