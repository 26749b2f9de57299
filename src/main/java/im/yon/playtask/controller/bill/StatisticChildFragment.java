/*
 * Shows income, outcome and balance line charts for a day, week, month or year in a list, each
 * with a sum and an average. The period comes from setPeriod, or from saved state in onCreate, and
 * onCreateView binds the list and calls refresh. refresh reads grouped task and wish history on an
 * io thread and maps each group's time to a chart x index to fill three data sets. On completion,
 * on the main thread, it fills the adapter, then runs getAverage three times in sequence to set
 * the averages. Tapping a row that has points opens a detail screen for the same period.
 */
package im.yon.playtask.controller.bill;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Statistic;
import im.yon.playtask.model.task.StatisticEntry;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.view.adapter.StatisticAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StatisticChildFragment extends Fragment {
    /**
     * Filled by ButterKnife.bind in onCreateView.
     */
    @Bind(R.id.list_view)
    ListView listView;

    /**
     * Created in onCreate, so it exists before onCreateView attaches it to the list; it holds the
     * rows in the order income, outcome, balance.
     */
    StatisticAdapter statisticAdapter;
    /**
     * Defaults to Day; it decides the time range, grouping and x labels in refresh and is saved in
     * onSaveInstanceState.
     */
    Statistic.Period period = Statistic.Period.Day;
    /**
     * Holds only the outer history query started by refresh, so onDestroy can stop it.
     */
    private Subscription refreshSubscription;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the period
     * comes from setPeriod or saved state instead of arguments.
     */
    public StatisticChildFragment() {
    }

    /**
     * Takes effect at the next refresh; on recreation onCreate overwrites it with the saved value.
     */
    public void setPeriod(Statistic.Period period) {
        this.period = period;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved string is an enum constant name written by onSaveInstanceState, so valueOf
            // matches it.
            period = Statistic.Period.valueOf(savedInstanceState.getString("period"));
        }

        statisticAdapter = new StatisticAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran. Unsubscribing keeps the callbacks, which call
        // getResources and the adapter, from running after the fragment is destroyed.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_statistic_child, container, false);
        ButterKnife.bind(this, viewGroup);

        listView.setAdapter(statisticAdapter);

        // Row position doubles as the type extra: rows are added as income 0, outcome 1, balance
        // 2, the same codes getAverage takes.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Statistic statistic = statisticAdapter.getItem(position);
            // Rows whose chart has no points open nothing.
            if (statistic.getLineData().getDataSetByIndex(0).getEntryCount() == 0) {
                return;
            }
            Intent intent = new Intent(getActivity(), StatisticDetailActivity.class);
            intent.putExtra("period", period.name());
            intent.putExtra("type", position);
            startActivity(intent);
        });

        // Each new view runs a fresh query; onCompleted clears the adapter first, so rows from an
        // earlier view don't pile up.
        refresh();
        return viewGroup;
    }

    /**
     * Each period sets four values that must agree: begin, the x labels, the groupBy format passed
     * to both history queries, and indexFunc, which turns a group's time into a position among the
     * labels.
     */
    private void refresh() {
        final long end = DateUtil.endOfDay();
        final long begin;
        final Func1<Long, Integer> indexFunc;
        final String groupBy;
        final List<String> xValues = new ArrayList<>();

        DateTime now = DateTime.now();
        switch (period) {
            case Day:
                begin = DateUtil.beginOfDay();
                // hours from 2:00 through 2:00 of the next day
                for (int i = 0; i < 25; i++) {
                    xValues.add(String.valueOf((i + 2) % 24));
                }
                groupBy = "%Y-%m-%d %H";
                // Index is hour minus 2, plus 24 when the time falls on a different day of the
                // month than begin: 14:00 on begin's day gives 12 (label "14"), 01:00 the next day
                // gives 23 (label "1").
                indexFunc = billTime -> {
                    DateTime billDateTime = new DateTime(billTime);
                    int index = billDateTime.getHourOfDay() - 2;
                    if (billDateTime.getDayOfMonth() != (new DateTime(begin).getDayOfMonth())) {
                        index = index + 24;
                    }
                    return index;
                };
                break;
            case Week:
                // Seven days ending today; the labels run from six days ago to today as month/day.
                begin = DateUtil.plusDays(-6);
                for (int i = 7; i > 0; i--) {
                    int month = now.plusDays(-i + 1).getMonthOfYear();
                    int day = now.plusDays(-i + 1).getDayOfMonth();
                    xValues.add(String.valueOf((month + "/" + day)));
                }
                groupBy = "%Y-%m-%d";
                // Counts whole days back from end: a group dated today gives 0 days and index 6,
                // the last label; one six days back gives index 0.
                indexFunc = billTime -> {
                    int daysBetween = Days.daysBetween(new DateTime(billTime), new DateTime(end)).getDays();
                    return 7 - 1 - daysBetween;
                };
                break;
            case Month:
                // 31 days ending today; the index is found the same way as Week, 30 for today and
                // 0 for thirty days back.
                begin = DateUtil.plusDays(-30);
                for (int i = 31; i > 0; i--) {
                    int month = now.plusDays(-i + 1).getMonthOfYear();
                    int day = now.plusDays(-i + 1).getDayOfMonth();
                    xValues.add(String.valueOf((month + "/" + day)));
                }
                groupBy = "%Y-%m-%d";
                indexFunc = billTime -> {
                    int daysBetween = Days.daysBetween(new DateTime(billTime), new DateTime(end)).getDays();
                    return 31 - 1 - daysBetween;
                };

                break;
            case Year:
                begin = DateUtil.beginOfYear();
                for (int i = 0; i < 12; i++) {
                    xValues.add((i + 1) + getString(R.string.month));
                }
                groupBy = "%Y-%m";
                indexFunc = billTime -> {
                    DateTime billDateTime = new DateTime(billTime);
                    // January gives 0 and December 11, matching the twelve labels.
                    int index = billDateTime.getMonthOfYear() - 1;
                    if (billDateTime.getYear() != new DateTime(begin).getYear()) {
                        index = index + 12 - 1;
                    }
                    return index;
                };
                break;
            default:
                begin = 0;
                groupBy = null;
                indexFunc = null;
        }
        // All three LineData objects share this label array, so every chart has the same x axis.
        String[] xValuesArray = xValues.toArray(new String[xValues.size()]);

        LineDataSet lineDataSet1 = new LineDataSet(null, "income");
        LineDataSet lineDataSet2 = new LineDataSet(null, "outcome");
        LineDataSet lineDataSet3 = new LineDataSet(null, "balance");

        // Filled in onCompleted and added to the adapter in the order income, outcome, balance.
        Statistic statistic1 = new Statistic();
        Statistic statistic2 = new Statistic();
        Statistic statistic3 = new Statistic();

        // Task groups feed income as positive values; concatWith starts the wish query only after
        // the task query completes, and wish groups feed outcome with their sign flipped. These
        // maps run on the io thread and finish building the data sets before onCompleted reads
        // them on the main thread.
        refreshSubscription = TaskHistory.groupByTimeBetween(begin, end, groupBy).map(entry -> {
            int index = indexFunc.call(entry.getTime());
            Entry chartEntry = new Entry((float) entry.getSum(), index);
            lineDataSet1.addEntryOrdered(chartEntry);
            return entry;
        }).concatWith(WishHistory.groupByTimeBetween(begin, end, groupBy).map(entry -> {
            int index = indexFunc.call(entry.getTime());
            Entry chartEntry = new Entry((float) -entry.getSum(), index);
            lineDataSet2.addEntryOrdered(chartEntry);
            return entry;
        })).map(entry -> {
            int index = indexFunc.call(entry.getTime());
            // getEntryForXIndex can return a point at a different index, so the x index is checked
            // before adding to it; otherwise a new point is inserted in x order.
            Entry chartEntry = lineDataSet3.getEntryForXIndex(index);
            if (chartEntry != null && chartEntry.getXIndex() == (index)) {
                chartEntry.setVal(chartEntry.getVal() + (float) entry.getSum());
            } else {
                chartEntry = new Entry((float) entry.getSum(), index);
                lineDataSet3.addEntryOrdered(chartEntry);
            }
            return entry;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<StatisticEntry>() {
            @Override
            public void onCompleted() {
                // Removes rows left by an earlier refresh of this fragment.
                statisticAdapter.clear();

                Resources res = getResources();
                lineDataSet1.notifyDataSetChanged();
                LineData lineData1 = new LineData(xValuesArray, lineDataSet1);
                statistic1.setTitle(res.getString(R.string.income));
                // Sums are set only for Day and only when the set has points; other periods set no
                // sum here.
                if (period == Statistic.Period.Day && lineDataSet1.getEntryCount() > 0) {
                    statistic1.setSum(((int) lineDataSet1.getYValueSum()));
                }
                statistic1.setLineData(lineData1);
                statisticAdapter.add(statistic1);

                lineDataSet2.notifyDataSetChanged();
                LineData lineData2 = new LineData(xValuesArray, lineDataSet2);
                if (period == Statistic.Period.Day && lineDataSet2.getEntryCount() > 0) {
                    statistic2.setSum(((int) lineDataSet2.getYValueSum()));
                }

                statistic2.setTitle(res.getString(R.string.outcome));

                statistic2.setLineData(lineData2);
                statisticAdapter.add(statistic2);

                lineDataSet3.notifyDataSetChanged();
                LineData lineData3 = new LineData(xValuesArray, lineDataSet3);
                if (period == Statistic.Period.Day && lineDataSet3.getEntryCount() > 0) {
                    // Balance sum is the income total minus the outcome total, e.g. income points
                    // summing to 50 and outcome points summing to 20 give 30.
                    int yValueSum1 = (int) lineDataSet1.getYValueSum();
                    int yValueSum2 = (int) lineDataSet2.getYValueSum();
                    statistic3.setSum(yValueSum1 - yValueSum2);
                }
                statistic3.setTitle(res.getString(R.string.balance));

                statistic3.setLineData(lineData3);
                statisticAdapter.add(statistic3);

                // The three average queries run one after another, each setting its statistic's
                // avg as its value arrives, and the adapter is notified once after all three
                // complete. onError does nothing, so a failed query leaves notifyDataSetChanged
                // uncalled.
                getAverage(period, 0).doOnNext(avg -> statistic1.setAvg(avg)).concatWith(getAverage(period, 1).doOnNext(avg -> statistic2.setAvg(avg))).concatWith(getAverage(period, 2).doOnNext(avg -> statistic3.setAvg(avg))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Double>() {
                    @Override
                    public void onCompleted() {
                        statisticAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Double aDouble) {
                    }
                });
            }

            // Errors from the history queries are ignored, leaving the adapter as it was.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(StatisticEntry statisticEntry) {
            }
        });

    }

    /**
     * Emits at most one value: the total for the type (0 income, 1 outcome, 2 both combined)
     * divided by the days the entries cover.
     */
    public Observable<Double> getAverage(Statistic.Period period, int type) {
        final String groupBy;
        final long begin;
        switch (period) {
            // Day shares Week's seven-day window, so its average is per day, not per hour.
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
            default:
                groupBy = null;
                begin = 0;
        }
        // Uses beginOfDay as end, where refresh uses endOfDay.
        long end = DateUtil.beginOfDay();

        final List<StatisticEntry> entries = new ArrayList<>();
        Observable<StatisticEntry> observable = Observable.empty();
        // Any other type keeps the empty observable, which emits nothing.
        switch (type) {
            case 0:
                observable = TaskHistory.groupByTimeBetween(begin, end, groupBy);
                break;
            case 1:
                observable = WishHistory.groupByTimeBetween(begin, end, groupBy);
                break;
            case 2:
                observable = TaskHistory.groupByTimeBetween(begin, end, groupBy).concatWith(WishHistory.groupByTimeBetween(begin, end, groupBy));
                break;
        }

        // doOnNext collects every group into entries, and takeLast(1) holds back emission until
        // the source completes, so the map runs once with the full list.
        return observable.doOnNext(statisticEntry -> entries.add(statisticEntry)).takeLast(1).map(t -> {
            if (entries.size() == 0) {
                return null;
            }
            double sum = 0;
            long first = entries.get(0).getTime();
            for (StatisticEntry entry : entries) {
                // Outcome is negated like the outcome chart points; type 2 adds both streams
                // unflipped, like the balance points.
                if (type == 1) {
                    sum -= entry.getSum();
                } else {
                    sum += entry.getSum();
                }
                first = Math.min(first, entry.getTime());
            }
            // Divisor counts days from the earliest entry to end, inclusive. An entry six full
            // days before end gives 7.
            int days = Days.daysBetween(new DateTime(first), new DateTime(end)).getDays() + 1;
            // E.g. groups summing to 70 with the earliest six days before end give 70 / 7 = 10.
            return sum / days;
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated fragment keeps its period.
        outState.putString("period", period.name());
    }
}
