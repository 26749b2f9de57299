/*
 * Shows income, outcome and balance for a chosen period (day, week, month or year) as three chart
 * rows in a list, and opens a detail screen for a tapped row that has data. refresh() picks the
 * x-axis labels, a time-to-index mapping and a grouping format for the period. It then streams
 * grouped task and wish history on an IO thread into three chart data sets, which become three
 * Statistic rows once the stream completes. getAverage() then supplies an average for each row
 * before the adapter is notified. A refresh runs when the view is created and whenever the host
 * ViewPager selects page 2, and onDestroy detaches that listener and cancels the running query.
 */
package im.yon.playtask;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import im.yon.playtask.adapter.StatisticAdapter;
import im.yon.playtask.model.Statistic;
import im.yon.playtask.model.StatisticEntry;
import im.yon.playtask.model.TaskHistory;
import im.yon.playtask.model.WishHistory;
import im.yon.playtask.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 完成情况统计
 */
public class StatisticChildFragment extends Fragment {
    /**
     * Rows are added in the order income, outcome, balance, so a row's position also serves as the
     * type sent to the detail screen and matches getAverage's type numbers.
     */
    StatisticAdapter statisticAdapter;
    @Bind(R.id.list_view) ListView listView;
    /**
     * Defaults to Day; replaced by setPeriod or by the value restored in onCreate, and read by
     * every refresh.
     */
    Statistic.Period period = Statistic.Period.Day;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * The current history query, kept so a new refresh or onDestroy can cancel it before its
     * callbacks rebuild the adapter.
     */
    private Subscription refreshSubscription;

    public StatisticChildFragment() {
    }

    /**
     * Only changes what the next refresh loads, so it has to be called before the view is created
     * to affect the first load.
     */
    public void setPeriod(Statistic.Period period) {
        this.period = period;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the name stored by onSaveInstanceState; Enum.valueOf throws if the stored
        // string is absent or matches no constant.
        if (savedInstanceState!=null){
            period = Statistic.Period.valueOf(savedInstanceState.getString("period"));
        }
        statisticAdapter = new StatisticAdapter(getActivity());

        // The host activity must be a MainActivity; the listener reloads the figures each time
        // page 2 is selected, so they are current when the user returns to that page.
        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 2) refresh();
            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance added in onCreate, and cancels a pending query so it
        // cannot update the adapter after destruction.
        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_statistic_child, container, false);
        // Assigns listView through the generated binder; it must run before listView is used
        // below.
        ButterKnife.bind(this, layout);

        listView.setAdapter(statisticAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Statistic statistic = statisticAdapter.getItem(position);
                // Only the first data set of the row's chart is checked, so a row with no points
                // does nothing when tapped.
                LineDataSet dataSet = (LineDataSet) statistic.getLineData().getDataSetByIndex(0);
                if (dataSet.getEntryCount() != 0) {
                    Intent intent = new Intent(getActivity(), StatisticDetailActivity.class);
                    intent.putExtra("period", period.name());
                    // The position is sent as the type: 0 income, 1 outcome, 2 balance, following
                    // the order refresh adds the rows.
                    intent.putExtra("type", position);
                    getParentFragment().startActivity(intent);
                }
            }
        });


        // Initial load; later loads come from the page-change listener.
        refresh();

        return layout;
    }

    private void refresh() {
        // Cancels the previous query so two refreshes never write into the adapter at once.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        long begin;
        // Shared by both history queries and by the Week and Month index functions, which count
        // days back from it.
        final long end = DateUtil.endOfDay();
        List<String> xValues = new ArrayList<String>();
        final Func1<Long, Integer> func;
        String groupBy;
        DateTime now = DateTime.now();
        // Each case sets the query start, the axis labels, the function turning a record time into
        // an x index, and the format that groupByTimeBetween uses to bucket records by hour, day
        // or month.
        switch (period) {
            case Day:
                final long dayStart = begin = DateUtil.beginOfDay();
                // hourly labels from 2:00 through 2:00 of the next day
                for (int i = 0; i < 25; i++) {
                    xValues.add(String.valueOf((i + 2) % 24));
                }
                func = new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long time) {
                        DateTime billTime = new DateTime(time);
                        // Example: a record at 14:00 on the start day gets index 12, labelled
                        // "14"; a record at 1:00 on a later day gets -1 + 24 = 23, labelled (23 +
                        // 2) % 24 = "1".
                        int index = billTime.getHourOfDay() - 2;
                        if (billTime.getDayOfMonth() != new DateTime(dayStart).getDayOfMonth()) {
                            index += 24;
                        }
                        return index;
                    }
                };
                groupBy = "%Y-%m-%d %H";
                break;
            case Week:
                begin = DateUtil.plusDays(-6);
                // Labels run oldest first: i = 7 gives the date six days ago, i = 1 gives today's
                // month/day.
                for (int i = 7; i > 0; i--) {
                    int month = now.plusDays(-i + 1).getMonthOfYear();
                    int day = now.plusDays(-i + 1).getDayOfMonth();
                    xValues.add(String.valueOf(month + "/" + day));
                }
                func = new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long time) {
                        // A record on the same calendar day as end gives 0 days between, so index
                        // 6, the last label; one six full days earlier gives index 0.
                        return 6 - Days.daysBetween(new DateTime(time), new DateTime(end)).getDays();
                    }
                };
                groupBy = "%Y-%m-%d";
                break;
            case Month:
                begin = DateUtil.plusDays(-30);
                // Same scheme as Week over 31 labels, from thirty days ago to today.
                for (int i = 31; i > 0; i--) {
                    int month = now.plusDays(-i + 1).getMonthOfYear();
                    int day = now.plusDays(-i + 1).getDayOfMonth();
                    xValues.add(String.valueOf(month + "/" + day));
                }
                func = new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long time) {
                        // A record on end's day maps to index 30, the last of the 31 labels.
                        return 30 - Days.daysBetween(new DateTime(time), new DateTime(end)).getDays();
                    }
                };
                groupBy = "%Y-%m-%d";
                break;
            case Year:
                final long yearStart = begin = DateUtil.beginOfYear();
                for (int i = 0; i < 12; i++) {
                    xValues.add(String.valueOf(i + 1) + getString(R.string.month));
                }
                func = new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long time) {
                        DateTime billTime = new DateTime(time);
                        // January maps to index 0, labelled "1" followed by the month string.
                        int index = billTime.getMonthOfYear() - 1;
                        if (billTime.getYear() != new DateTime(yearStart).getYear()) {
                            index += 11;
                        }
                        return index;
                    }
                };
                groupBy = "%Y-%m";
                break;
            default:
                // For any other period value no labels, range or grouping are set and func stays
                // null.
                begin = 0;
                groupBy = null;
                func = null;
        }

        // One label array is shared by all three charts, so every index produced by func refers
        // into it.
        final String[] xVals = xValues.toArray(new String[xValues.size()]);
        // The three sets start empty, are filled by the map steps on the IO thread, and are only
        // read in onCompleted on the main thread.
        final LineDataSet incomeDataSet = new LineDataSet(null, "income");
        final LineDataSet outcomeDataSet = new LineDataSet(null, "outcome");
        final LineDataSet balanceDataSet = new LineDataSet(null, "balance");
        final Statistic incomeStatistic = new Statistic();
        final Statistic outcomeStatistic = new Statistic();
        final Statistic balanceStatistic = new Statistic();
        // Each task history bucket becomes an income point whose value is the bucket's sum.
        refreshSubscription = TaskHistory.groupByTimeBetween(begin, end, groupBy)
                .map(new Func1<StatisticEntry, StatisticEntry>() {
                    @Override
                    public StatisticEntry call(StatisticEntry statisticEntry) {
                        int index = func.call(statisticEntry.getTime());
                        Entry entry = new Entry((float) statisticEntry.getSum(), index);
                        incomeDataSet.addEntryOrdered(entry);
                        return statisticEntry;
                    }
                })
                .concatWith(WishHistory.groupByTimeBetween(begin, end, groupBy)
                        .map(new Func1<StatisticEntry, StatisticEntry>() {
                            @Override
                            public StatisticEntry call(StatisticEntry statisticEntry) {
                                int index = func.call(statisticEntry.getTime());
                                // Wish buckets are stored negated, so outcome points plot below
                                // zero.
                                Entry entry = new Entry(-(float) statisticEntry.getSum(), index);
                                outcomeDataSet.addEntryOrdered(entry);
                                return statisticEntry;
                            }
                        }))
                .map(new Func1<StatisticEntry, StatisticEntry>() {
                    @Override
                    public StatisticEntry call(StatisticEntry statisticEntry) {
                        int index = func.call(statisticEntry.getTime());
                        Entry entry = balanceDataSet.getEntryForXIndex(index);
                        // The lookup result is only updated when its x index matches exactly;
                        // otherwise a new point is inserted in x order.
                        if (entry != null && entry.getXIndex() == index) {
                            entry.setVal(entry.getVal() + (float) statisticEntry.getSum());
                        } else {
                            entry = new Entry(+(float) statisticEntry.getSum(), index);
                            balanceDataSet.addEntryOrdered(entry);
                        }
                        return statisticEntry;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StatisticEntry>() {
                    @Override
                    public void onCompleted() {
                        // Old rows are removed only once the new data is complete, so a failed
                        // query leaves the previous rows in place.
                        statisticAdapter.clear();
                        Resources res = getResources();

                        // Recomputes the set's cached values so that getYValueSum below includes
                        // the added entries.
                        incomeDataSet.notifyDataSetChanged();
                        LineData incomeLineData = new LineData(xVals, incomeDataSet);
                        incomeStatistic.setTitle(res.getString(R.string.income));
                        // The sum is only set for the Day period; other periods leave the row's
                        // sum as it was.
                        if (period == Statistic.Period.Day && incomeDataSet.getEntryCount() > 0) {
                            incomeStatistic.setSum((int) incomeDataSet.getYValueSum());
                        }
                        incomeStatistic.setLineData(incomeLineData);
                        statisticAdapter.add(incomeStatistic);

                        outcomeDataSet.notifyDataSetChanged();
                        LineData outcomeLineData = new LineData(xVals, outcomeDataSet);
                        if (period == Statistic.Period.Day && outcomeDataSet.getEntryCount() > 0) {
                            outcomeStatistic.setSum((int) outcomeDataSet.getYValueSum());
                        }
                        outcomeStatistic.setTitle(res.getString(R.string.outcome));
                        outcomeStatistic.setLineData(outcomeLineData);
                        statisticAdapter.add(outcomeStatistic);

                        balanceDataSet.notifyDataSetChanged();
                        LineData balanceLineData = new LineData(xVals, balanceDataSet);
                        if (period == Statistic.Period.Day && balanceDataSet.getEntryCount() > 0) {
                            // The Day balance sum is worked out from the income and outcome set
                            // sums, not from the balance points.
                            int incomeSum = (int) incomeDataSet.getYValueSum();
                            int outcomeSum = (int) outcomeDataSet.getYValueSum();
                            balanceStatistic.setSum(incomeSum - outcomeSum);
                        }
                        balanceStatistic.setTitle(res.getString(R.string.balance));
                        balanceStatistic.setLineData(balanceLineData);
                        statisticAdapter.add(balanceStatistic);
                        // The three average queries run one after another in row order, each
                        // storing its result on the matching row before the single notify below.
                        getAverage(period, 0).doOnNext(new Action1<Double>() {
                            @Override
                            public void call(Double average) {
                                incomeStatistic.setAvg(average);
                            }
                        }).concatWith(
                                getAverage(period, 1).doOnNext(new Action1<Double>() {
                                    @Override
                                    public void call(Double average) {
                                        outcomeStatistic.setAvg(average);
                                    }
                                })
                        ).concatWith(
                                getAverage(period, 2).doOnNext(new Action1<Double>() {
                                    @Override
                                    public void call(Double average) {
                                        balanceStatistic.setAvg(average);
                                    }
                                })
                        )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Double>() {
                                    @Override
                                    public void onCompleted() {
                                        // Notifies once, after all three averages have been set,
                                        // so the rows redraw with their chart data and averages
                                        // together.
                                        statisticAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onNext(Double avg) {

                                    }
                                });

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(StatisticEntry statisticEntry) {
                    }
                });
    }

    /**
     * Returns an observable that emits one average for type 0 (task sums), 1 (wish sums, negated)
     * or 2 (both added together), or nothing when the queries return no buckets.
     */
    public Observable<Double> getAverage(Statistic.Period period, final int type) {
        long begin = 0;
        String groupBy = null;
        switch (period) {
            // Day falls through to Week, so both use the last seven days grouped by date.
            case Day:
            case Week:
                begin = DateUtil.plusDays(-6);
                groupBy = "%Y-%m-%d";
                break;
            case Month:
                begin = DateUtil.plusDays(-30);
                groupBy = "%Y-%m-%d";
                break;
            case Year:
                begin = DateUtil.beginOfYear();
                groupBy = "%Y-%m";
                break;
        }

        // Ends at the start of today, unlike refresh, which ends at the end of today.
        final long end = DateUtil.beginOfDay();
        final List<StatisticEntry> entries = new ArrayList<>();
        // For any other type the observable stays empty and no average is emitted.
        Observable<StatisticEntry> observable = Observable.empty();
        switch (type) {
            case 0:
                observable = TaskHistory.groupByTimeBetween(begin, end, groupBy);
                break;
            case 1:
                observable = WishHistory.groupByTimeBetween(begin, end, groupBy);
                break;
            case 2:
                observable = TaskHistory.groupByTimeBetween(begin, end, groupBy)
                        .concatWith(WishHistory.groupByTimeBetween(begin, end, groupBy));
                break;
        }
        return observable.doOnNext(new Action1<StatisticEntry>() {
            @Override
            public void call(StatisticEntry statisticEntry) {
                // Every bucket is collected, because takeLast only passes on the final one.
                entries.add(statisticEntry);
            }
        })
                .takeLast(1)
                .map(new Func1<StatisticEntry, Double>() {
                    @Override
                    public Double call(StatisticEntry statisticEntry) {
                        if (entries.size() == 0) return null;
                        double sum = 0;
                        for (StatisticEntry entry : entries) {
                            // Type 1 subtracts the wish sums, giving a negative average that
                            // matches the negated outcome points.
                            if (type == 1) {
                                sum -= entry.getSum();
                            } else {
                                sum += entry.getSum();
                            }
                        }
                        // Divides by the days from the first collected bucket to end, inclusive: a
                        // sum of 70 whose first bucket lies six days before end gives 7 days and
                        // an average of 10.
                        int days = Days.daysBetween(new DateTime(entries.get(0).getTime()), new DateTime(end)).getDays() + 1;
                        return sum / days;
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored by name so that onCreate can restore the period with valueOf.
        outState.putString("period",period.name());
    }
}
