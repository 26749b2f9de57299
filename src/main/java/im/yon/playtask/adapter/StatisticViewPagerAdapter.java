/*
 * Supplies a view pager with one statistics page per period. Page count and titles come from the
 * period_type string array. getItem builds a fresh StatisticChildFragment for each position and
 * gives it a period. The array's length and order must match the four cases in getItem, or titles
 * and contents drift apart.
 */
package im.yon.playtask.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import im.yon.playtask.R;
import im.yon.playtask.StatisticChildFragment;
import im.yon.playtask.model.Statistic;

public class StatisticViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;

    public StatisticViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        StatisticChildFragment scf = new StatisticChildFragment();

        // Positions 0 to 3 map to day, week, month and year. Any higher position gets no setPeriod
        // call from this adapter, so a longer period_type array would yield pages without a period
        // chosen here.
        switch (position) {
            case 0:
                scf.setPeriod(Statistic.Period.Day); // Daily
                break;
            case 1:
                scf.setPeriod(Statistic.Period.Week); // Weekly
                break;
            case 2:
                scf.setPeriod(Statistic.Period.Month); // Monthly
                break;
            case 3:
                scf.setPeriod(Statistic.Period.Year); // Yearly
                break;
        }

        return scf;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes the array directly, which relies on the pager only asking for
        // positions below getCount.
        return context.getResources().getStringArray(R.array.period_type)[position];
    }

    @Override
    public int getCount() {
        return context.getResources().getStringArray(R.array.period_type).length;
    }
}
