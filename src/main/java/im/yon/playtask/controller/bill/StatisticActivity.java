/*
 * Shows the statistics pages in a swipeable pager with a tab strip, and offers a menu action that
 * opens the monthly bill list. The adapter is built before the layout is bound. After binding, the
 * pager gets the adapter before the tab strip is attached to it.
 */
package im.yon.playtask.controller.bill;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import im.yon.playtask.R;
import im.yon.playtask.view.adapter.StatisticViewPagerAdapter;

public class StatisticActivity extends AppCompatActivity {
    @Bind(R.id.pager) ViewPager viewPager;
    @Bind(R.id.tabs) PagerSlidingTabStrip tabs;
    StatisticViewPagerAdapter viewPagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPagerAdapter = new StatisticViewPagerAdapter(this, getSupportFragmentManager());

        setContentView(R.layout.activity_statistic);
        ButterKnife.bind(this);

        viewPager.setAdapter(viewPagerAdapter);
        // The tab strip reads its titles from the pager's adapter and raises an error if the pager
        // has none, so setAdapter must come first.
        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only action_bill is handled here; every other item goes to the superclass, whose return
        // value is passed on.
        if (item.getItemId() == R.id.action_bill) {
            Intent intent = new Intent(this, BillActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.statistic, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
