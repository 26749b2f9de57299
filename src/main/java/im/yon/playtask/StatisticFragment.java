/*
 * Shows statistic pages in a ViewPager with a tab strip and offers a bill action in the options
 * menu. The adapter is created once in onCreate and attached to each new view in onCreateView;
 * page time is reported between onResume and onPause.
 */
package im.yon.playtask;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import im.yon.playtask.adapter.StatisticViewPagerAdapter;

public class StatisticFragment extends Fragment {

    @Bind(R.id.pager)
    ViewPager viewPager;

    @Bind(R.id.tabs)
    PagerSlidingTabStrip tabs;

    StatisticViewPagerAdapter viewPagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created here rather than in onCreateView, so one adapter survives view recreation; child
        // fragments are managed by this fragment.
        viewPagerAdapter = new StatisticViewPagerAdapter(getActivity(), getChildFragmentManager());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Casts the host to MainActivity, so another host fails here; the menu is inflated only
        // while the host pager shows item 2.
        if (mainActivity.viewPager.getCurrentItem() == 2) {
            inflater.inflate(R.menu.statistic, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.action_bill) {
            Intent intent = new Intent(getActivity(), BillActivity.class);
            startActivity(intent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_statistic, container, false);

        ButterKnife.bind(this, view);

        // The adapter must be set before setViewPager, which reads it to build the tabs.
        viewPager.setAdapter(viewPagerAdapter);

        tabs.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible period is reported under the same page
        // name.
        MobclickAgent.onPageStart("statistic");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("statistic");
    }

}
