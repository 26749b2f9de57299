/*
 * Shows one period's income, outcome or balance as a pie chart, with a bubble text describing the
 * slice turned to the 90-degree position. onCreate reads the period and type from the intent,
 * binds the views, calls refresh, and then wires slice selection, chart gestures and bubble
 * swipes, which all end in spinToIndex. refresh builds a stream of grouped history entries and
 * turns each into a chart entry plus an HTML description in descriptions, keyed by x index. It
 * adds the sums on an io thread and fills the chart on the main thread. spinToIndex reads the
 * chart's angle arrays and descriptions, so it only works after refresh has delivered data.
 */
package im.yon.playtask.controller.bill;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.view.MotionEvent;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Statistic;
import im.yon.playtask.model.task.StatisticEntry;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.OnSwipeTouchListener;
import im.yon.playtask.view.BubbleVIew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StatisticDetailActivity
        extends AppCompatActivity
        implements OnChartGestureListener {

    /**
     * The binder assigns this field directly from the same package, so it cannot be private; it is
     * null until ButterKnife.bind runs.
     */
    @Bind(R.id.pie_chart)
    PieChart pieChart;

    @Bind(R.id.bubble_view)
    BubbleVIew bubbleVIew;

    /**
     * These defaults are replaced in onCreate, but type stays Balance when the intent carries an
     * int outside 0 to 2.
     */
    Statistic.Period period = Statistic.Period.Day;
    Statistic.Type type = Statistic.Type.Balance;
    /**
     * Maps a slice's x index to its HTML description. refresh clears and refills it; spinToIndex
     * and the first bubble text read it.
     */
    Map<Integer, String> descriptions = new HashMap<>();
    /**
     * The initial animateX lasts this many milliseconds. The first snap to the slice at 90 degrees
     * is delayed by the same amount so it starts after that animation.
     */
    static final int ANIMATION_DURATION = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // valueOf needs the extra to be the exact name of a Period constant; a missing or unknown
        // name throws and onCreate fails.
        this.period = Statistic.Period.valueOf(intent.getStringExtra("period"));
        // Mapping is 0 Income, 1 Outcome, 2 Balance. A missing extra reads as 0, so it shows
        // Income.
        int type = intent.getIntExtra("type", 0);
        switch (type) {
            case 0:
                this.type = Statistic.Type.Income;
                break;
            case 1:
                this.type = Statistic.Type.Outcome;
                break;
            case 2:
                this.type = Statistic.Type.Balance;
                break;
            default:
                break;
        }

        // The layout must be set before bind, and bind before refresh, because refresh uses
        // pieChart at once.
        setContentView(R.layout.activity_statistic_detail);
        ButterKnife.bind(this);
        refresh();
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                spinToIndex(e.getXIndex());
            }

            @Override
            public void onNothingSelected() {
                // Tapping off the slices re-highlights whatever slice sits at 90 degrees, so a
                // highlight stays on screen.
                pieChart.highlightValue(pieChart.getIndexForAngle(90), 0);
            }
        });
        pieChart.setOnChartGestureListener(this);

        // Swipes on the bubble step one slice forward or back with wraparound. With 4 slices, a
        // right swipe from index 3 goes to 0 and a left swipe from 0 goes to 3.
        bubbleVIew.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                PieData pieData = pieChart.getData();
                if (pieData != null) {
                    int index = pieChart.getIndexForAngle(90);
                    int total = pieData.getDataSet().getEntryCount();
                    index++;
                    if (index > total - 1) {
                        index = 0;
                    }
                    spinToIndex(index);
                }
            }

            @Override
            public void onSwipeLeft() {
                PieData pieData = pieChart.getData();
                if (pieData != null) {
                    int index = pieChart.getIndexForAngle(90);
                    int total = pieData.getDataSet().getEntryCount();
                    index--;
                    if (index < 0) {
                        index = total - 1;
                    }
                    spinToIndex(index);
                }
            }
        });
    }

    /**
     * Picks a time window from period and a data stream from type, then styles the chart. It
     * subscribes so entries are collected off the main thread and drawn on it. Each call starts a
     * fresh data set and x-value list.
     */
    public void refresh() {
        long end = DateUtil.endOfDay();
        // begin stays 0 for a period not listed, so the window then reaches from the start of time
        // to the end of today.
        long begin = 0;
        switch (period) {
            case Day:
                begin = DateUtil.beginOfDay();
                break;
            case Week:
                begin = DateUtil.plusDays(-6);
                break;
            case Month:
                begin = DateUtil.plusDays(-30);
                break;
            case Year:
                begin = DateUtil.beginOfYear();
                break;
            default:
                break;
        }
        String center = null;
        // An unmatched type keeps this empty stream, so no entries arrive and the chart stays
        // blank apart from a zero total.
        Observable<StatisticEntry> statisticEntryObservable = Observable.empty();
        switch (type) {
            case Income:
                center = this.getString(R.string.income);
                statisticEntryObservable = TaskHistory.groupByTitleBetween(begin, end);
                break;
            case Outcome:
                center = this.getString(R.string.outcome);
                // Each wish group's sum has its sign flipped before charting, so -30 becomes 30
                // and 30 becomes -30.
                statisticEntryObservable = WishHistory.groupByTitleBetween(begin, end).map(statisticEntry -> {
                    statisticEntry.setSum(-statisticEntry.getSum());
                    return statisticEntry;
                });
                break;
            case Balance:
                center = this.getString(R.string.balance);
                // Balance charts exactly two slices. One reduce folds every task group into
                // incomeEntry and the other folds every wish group into outcomeEntry. concatWith
                // emits income first, so income gets x index 0 and outcome index 1. A reduce with
                // a seed still emits that seed when its source is empty.
                StatisticEntry incomeEntry = new StatisticEntry();
                StatisticEntry outcomeEntry = new StatisticEntry();
                incomeEntry.setTitle(this.getResources().getString(R.string.income));
                outcomeEntry.setTitle(this.getResources().getString(R.string.outcome));
                statisticEntryObservable = TaskHistory
                        .groupByTitleBetween(begin, end)
                        .reduce(incomeEntry, (acc, x) -> {
                                    acc.setSum(acc.getSum() + x.getSum());
                                    return acc;
                                }
                        )
                        .concatWith(WishHistory
                                .groupByTitleBetween(begin, end)
                                .reduce(outcomeEntry, (acc, x) -> {
                                    acc.setSum(acc.getSum() + x.getSum());
                                    return acc;
                                }));
                break;
            default:
                break;
        }

        // The set starts empty; entries are added one by one inside the map below.
        final PieDataSet dataSet = new PieDataSet(null, "ratio");
        final List<String> xVals = new ArrayList<>();


        pieChart.getLegend().setEnabled(false);
        pieChart.setDescription(null);
        pieChart.setNoDataText("");
        pieChart.setDrawSliceText(false);
        // The animation starts here, before any data has arrived.
        pieChart.animateX(ANIMATION_DURATION);

        // configure dataSet
        dataSet.setDrawValues(false);
        dataSet.setSliceSpace(1);
        // There are sixteen colors, and the chart library cycles colors by slice index, so a
        // seventeenth slice reuses the first color.
        dataSet.addColor(0xFFFF5E3A);
        dataSet.addColor(0xFFFF9500);
        dataSet.addColor(0xFFFFDB4C);
        dataSet.addColor(0xFF87FC70);
        dataSet.addColor(0xFF5AC8FB);
        dataSet.addColor(0xFF1AD6FD);
        dataSet.addColor(0xFFC644FC);
        dataSet.addColor(0xFFEF4DB6);
        dataSet.addColor(0xFFFF2A68);
        dataSet.addColor(0xFFFF5E3A);
        dataSet.addColor(0xFFFFCD02);
        dataSet.addColor(0xFF0BD318);
        dataSet.addColor(0xFF5AC8FB);
        dataSet.addColor(0xFF1D62F0);
        dataSet.addColor(0xFF5856D6);
        dataSet.addColor(0xFFC643FC);

        // Without this clear, descriptions from an earlier refresh would stay under indexes the
        // new data does not reach.
        descriptions.clear();

        final String dataName = center;
        // This runs once per entry on the io thread. Each entry's x index is the size of xVals
        // before its title is added, so the index, title position and descriptions key stay
        // aligned; the third entry gets index 2.
        statisticEntryObservable.map((statisticEntry) -> {
            Entry item = new Entry((float) statisticEntry.getSum(), xVals.size());
            xVals.add(statisticEntry.getTitle());
            String description = null;
            String descriptionFormat;
            switch (type) {
                case Income:
                    descriptionFormat = getString(R.string.statistic_income_format);
                    description = String.format(
                            descriptionFormat,
                            statisticEntry.getTitle(),
                            statisticEntry.getCount(),
                            statisticEntry.getSum());
                    break;
                case Outcome:
                    descriptionFormat = getString(R.string.statistic_outcome_format);
                    description = String.format(
                            descriptionFormat,
                            statisticEntry.getTitle(),
                            statisticEntry.getCount(),
                            statisticEntry.getSum());
                    break;
                case Balance:
                    descriptionFormat = getString(R.string.statistic_balance_format);
                    description = String.format(
                            descriptionFormat,
                            statisticEntry.getTitle(),
                            Math.abs(statisticEntry.getSum()));
                    break;
                default:
                    break;
            }
            descriptions.put(item.getXIndex(), description);
            dataSet.addEntry(item);
            // The sum is passed on so the reduce below can total all slices for the center text.
            return statisticEntry.getSum();
        })
                .reduce(0.0, (a, b) -> a + b)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Double>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Double sum) {
                        // This runs on the main thread after every entry has been added. The data
                        // set must be notified before it is wrapped in PieData and handed to the
                        // chart.
                        dataSet.notifyDataSetChanged();
                        PieData data = new PieData(xVals, dataSet);
                        pieChart.setData(data);
                        pieChart.notifyDataSetChanged();
                        String centerFormat = getString(R.string.statistic_center_format);
                        // Totals above 1000 are shortened. For example, 850 prints as "850" and
                        // 2345 prints as "2.3k", while exactly 1000 stays "1000".
                        String sumString = String.format("%.0f", sum);
                        if (sum > 1000.0) {
                            sumString = String.format("%.1fk", sum / 1000.0);
                        }
                        pieChart.setCenterText(new SpannableString(Html.fromHtml(String.format(centerFormat,
                                dataName, sumString))));
                        // No slice sits at 90 degrees when nothing was recorded or every sum is 0.
                        String description = descriptions.get(pieChart.getIndexForAngle(90));
                        bubbleVIew.setText(description == null ? null : Html.fromHtml(description));
                        // The empty stream only completes, and delay holds that completion for
                        // ANIMATION_DURATION. The snap therefore runs after the opening animation.
                        Observable
                                .empty()
                                .delay(ANIMATION_DURATION, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Object>() {
                                    @Override
                                    public void onCompleted() {
                                        spinToIndex(pieChart.getIndexForAngle(90));
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onNext(Object o) {

                                    }
                                });

                    }
                });

    }

    /**
     * Turns the chart so the middle of the chosen slice lands on 90 degrees, highlights it, and
     * shows its description after the 600 ms spin. A negative index, which comes when no slice is
     * found at an angle, does nothing.
     */
    public void spinToIndex(int index) {
        if (index >= 0) {
            float currentAngle = pieChart.getRotationAngle();
            float sliceAngle = pieChart.getDrawAngles()[index];
            // Absolute angles are where each slice ends, so subtracting half the draw angle gives
            // the slice middle.
            float indexAngle = pieChart.getAbsoluteAngles()[index];
            // Example: a current angle of 0 with a slice ending at 60 and 60 wide puts the middle
            // at 30, so the rotation is 60. A slice ending at 360 and 60 wide puts the middle at
            // 330, giving -240, which the next step turns into 120.
            float rotateAngle = 90 - ((currentAngle + indexAngle - sliceAngle / 2) % 360);
            // This keeps the turn within -180 to 90 degrees, so the chart never spins the long way
            // round.
            if (rotateAngle < -180) {
                rotateAngle += 360;
            }
            pieChart.spin(600, currentAngle, currentAngle + rotateAngle, Easing.EasingOption.EaseOutBack);
            pieChart.highlightValue(index, 0);
            // The 600 ms delay matches the spin duration, so the text changes only once the slice
            // has arrived.
            Observable
                    .empty()
                    .delay(600, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            bubbleVIew.setText(Html.fromHtml(descriptions.get(index)));
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }
    }

    /**
     * Holds the pending snap after a drag, so the next gesture end can cancel it.
     */
    Subscription spinSubscription;

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Any new gesture clears the highlight by passing -1.
        pieChart.highlightValue(-1, 0);
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Cancelling the earlier pending snap makes only the latest drag's snap run.
        if (spinSubscription != null) {
            spinSubscription.unsubscribe();
        }
        // Only a finger lift that ends a gesture other than a single tap schedules a snap; taps
        // reach the selection listener instead. After 600 ms, the slice then at 90 degrees is
        // centered.
        if (me.getAction() == MotionEvent.ACTION_UP &&
                lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            spinSubscription = Observable
                    .empty()
                    .delay(600, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            spinToIndex(pieChart.getIndexForAngle(90));
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }
    }

    /**
     * These gestures need no action, but the listener interface requires the methods.
     */
    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }
}
