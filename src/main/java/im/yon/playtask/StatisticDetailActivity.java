/*
 * Shows one statistic as a pie chart plus a text bubble describing the slice that sits at the
 * 90-degree position. The intent picks the period and the type. refresh then runs an Rx pipeline
 * over task and wish history on an IO thread, filling the chart's labels, the data set and the
 * shared descriptions map, and installs the data and total on the main thread. Taps, bubble swipes
 * and the end of a drag all funnel into spinToIndex, which rotates a slice to 90 degrees and shows
 * its description.
 */
package im.yon.playtask;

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

import im.yon.playtask.model.Statistic;
import im.yon.playtask.model.StatisticEntry;
import im.yon.playtask.model.TaskHistory;
import im.yon.playtask.model.WishHistory;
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
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class StatisticDetailActivity extends AppCompatActivity implements OnChartGestureListener {

    /**
     * Milliseconds for the initial X animation; refresh waits the same time before snapping to a
     * slice, so the snap starts after the animation.
     */
    static final int ANIMATION_DURATION = 1200;

    @Bind(R.id.pie_chart)
    PieChart pieChart;

    @Bind(R.id.bubble_view)
    BubbleVIew bubbleVIew;

    /**
     * Both defaults are replaced in onCreate: period always comes from the intent, and type
     * changes only for codes 0, 1 or 2.
     */
    Statistic.Period period = Statistic.Period.Day;
    Statistic.Type type = Statistic.Type.Balance;

    /**
     * Maps a slice's x index to the HTML shown in the bubble; refresh writes it and spinToIndex
     * reads it, so keys must match the current chart entries.
     */
    Map<Integer, String> descriptions = new HashMap<>();

    /**
     * The pending snap scheduled after a drag, kept so the next gesture end can cancel it before
     * scheduling another.
     */
    Subscription spinSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String periodName = intent.getStringExtra("period");
        // Enum.valueOf throws if the extra is missing or is not an exact constant name.
        period = Statistic.Period.valueOf(periodName);

        // A missing extra defaults to 0, which selects Income; any other code outside 0 to 2 keeps
        // Balance.
        int typeCode = intent.getIntExtra("type", 0);
        switch (typeCode) {
            case 0: type = Statistic.Type.Income; break;
            case 1: type = Statistic.Type.Outcome; break;
            case 2: type = Statistic.Type.Balance; break;
        }

        setContentView(R.layout.activity_statistic_detail);

        ButterKnife.bind(this);

        refresh();

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // A tapped slice is rotated into the 90-degree spot, not only highlighted.
                spinToIndex(e.getXIndex());
            }

            @Override
            public void onNothingSelected() {
                // Keeps a highlight when the selection is cleared by re-selecting the slice now at
                // 90 degrees.
                pieChart.highlightValue(pieChart.getIndexForAngle(90), 0);
            }
        });
        pieChart.setOnChartGestureListener(this);

        // Swipes on the bubble step to the neighbouring slice and wrap at both ends; count is the
        // last valid index, not the number of entries.
        bubbleVIew.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                PieData data = pieChart.getData();
                if (data != null) {
                    int current = pieChart.getIndexForAngle(90);
                    int count = data.getDataSet().getEntryCount() - 1;
                    current++;
                    // With three entries count is 2, so index 2 becomes 3 and wraps to 0.
                    if (current > count) {
                        current = 0;
                    }
                    spinToIndex(current);
                }
            }

            @Override
            public void onSwipeLeft() {
                PieData data = pieChart.getData();
                if (data != null) {
                    int current = pieChart.getIndexForAngle(90);
                    int count = data.getDataSet().getEntryCount() - 1;
                    current--;
                    // Index 0 becomes -1 and wraps to the last slice.
                    if (current < 0) {
                        current = count;
                    }
                    spinToIndex(current);
                }
            }
        });
    }

    /**
     * Rebuilds the chart for the current period and type. Entries, labels and descriptions are
     * built on an IO thread; the chart receives them only in onNext on the main thread, after the
     * whole stream is consumed.
     */
    public void refresh() {

        long begin = 0;
        // end is always DateUtil's end of day, while begin depends on the period; a period outside
        // the switch leaves begin at 0.
        long end = DateUtil.endOfDay();
        switch (period) {
            case Day: begin = DateUtil.beginOfDay(); break;
            case Week: begin = DateUtil.plusDays(-6); break;
            case Month: begin = DateUtil.plusDays(-30); break;
            case Year: begin = DateUtil.beginOfYear(); break;
        }

        // Starting empty keeps a valid stream for a type outside the switch; the reduce below then
        // still emits its seed, 0.
        Observable<StatisticEntry> observable = Observable.empty();
        final String typeTitle;
        switch (type) {
            case Income:
                typeTitle = getString(R.string.income);
                observable = TaskHistory.groupByTitleBetween(begin, end);
                break;
            case Outcome:
                typeTitle = getString(R.string.outcome);
                // Wish sums are negated, so outcome slices and the total carry a negative sign.
                observable = WishHistory.groupByTitleBetween(begin, end).map(new Func1<StatisticEntry, StatisticEntry>() {
                    @Override
                    public StatisticEntry call(StatisticEntry statisticEntry) {
                        statisticEntry.setSum(-statisticEntry.getSum());
                        return statisticEntry;
                    }
                });
                break;
            case Balance:
                typeTitle = getString(R.string.balance);

                // Balance always yields exactly two slices. Each history stream is folded into one
                // seed entry whose sum adds every group's sum, and concatWith emits income before
                // outcome, so income gets x index 0 and outcome gets 1.
                final StatisticEntry reduceIncome = new StatisticEntry();
                final StatisticEntry reduceOutcome = new StatisticEntry();
                reduceIncome.setTitle(getResources().getString(R.string.income));
                reduceOutcome.setTitle(getResources().getString(R.string.outcome));

                Observable<StatisticEntry> taskHistoryStatisticObservable
                        = TaskHistory.groupByTitleBetween(begin, end)
                        .reduce(reduceIncome, new Func2<StatisticEntry, StatisticEntry, StatisticEntry>() {
                            @Override
                            public StatisticEntry call(StatisticEntry accumulator, StatisticEntry value) {
                                accumulator.setSum(accumulator.getSum() + value.getSum());
                                return accumulator;
                            }
                        });

                Observable<StatisticEntry> wishHistoryStatisticObservable
                        = WishHistory.groupByTitleBetween(begin, end)
                        .reduce(reduceOutcome, new Func2<StatisticEntry, StatisticEntry, StatisticEntry>() {
                            @Override
                            public StatisticEntry call(StatisticEntry accumulator, StatisticEntry value) {
                                accumulator.setSum(accumulator.getSum() + value.getSum());
                                return accumulator;
                            }
                        });

                observable = taskHistoryStatisticObservable.concatWith(wishHistoryStatisticObservable);
                break;
            default: typeTitle = null; break;
        }

        final PieDataSet dataSet = new PieDataSet(null, "ratio");
        final List<String> xVals = new ArrayList<>();

        pieChart.getLegend().setEnabled(false);
        pieChart.setDescription(null);
        pieChart.setNoDataText("");
        pieChart.setDrawSliceText(false);
        pieChart.animateX(ANIMATION_DURATION);

        dataSet.setDrawValues(false);
        dataSet.setSliceSpace(1);

        // Sixteen slice colors, reused in order when there are more slices than colors.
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

        descriptions.clear();

        observable.map(new Func1<StatisticEntry, Double>() {
            @Override
            public Double call(StatisticEntry statisticEntry) {
                // The x index is read before the title is appended, so entry n, label n and
                // descriptions key n always describe the same group.
                Entry entry = new Entry((float) statisticEntry.getSum(), xVals.size());
                xVals.add(statisticEntry.getTitle());

                String description = null;
                String stringFormat;

                // Income and outcome formats get title, count and sum (negative for outcome after
                // the earlier map); balance gets title and the absolute sum.
                switch (type) {
                    case Income: {
                        stringFormat = getString(R.string.statistic_income_format);
                        description = String.format(stringFormat,
                            statisticEntry.getTitle(),
                            statisticEntry.getCount(),
                            statisticEntry.getSum()
                        );
                        break;
                    }
                    case Outcome: {
                        stringFormat = getString(R.string.statistic_outcome_format);
                        description = String.format(stringFormat,
                            statisticEntry.getTitle(),
                            statisticEntry.getCount(),
                            statisticEntry.getSum()
                        );
                        break;
                    }
                    case Balance: {
                        stringFormat = getString(R.string.statistic_balance_format);
                        description = String.format(stringFormat,
                            statisticEntry.getTitle(),
                            Math.abs(statisticEntry.getSum())
                        );
                        break;
                    }
                }

                descriptions.put(entry.getXIndex(), description);
                dataSet.addEntry(entry);

                // Only the sum flows on, so the reduce totals every slice; for Balance that adds
                // both stored sums.
                return statisticEntry.getSum();
            }
        }).reduce(new Double(0), new Func2<Double, Double, Double>() {
            @Override
            public Double call(Double accumulator, Double value) {
                return accumulator + value;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Double>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Double sum) {
                // Recomputes the data set's cached values after entries were added on the IO
                // thread, before the chart reads them.
                dataSet.notifyDataSetChanged();

                PieData pieData = new PieData(xVals, dataSet);
                pieChart.setData(pieData);
                pieChart.notifyDataSetChanged();

                String centerFormat = getString(R.string.statistic_center_format);
                // Totals above 1000 are shortened: 2500 becomes "2.5k", while exactly 1000 stays
                // "1000"; negative outcome totals always use the plain form.
                String value = String.format("%.0f", sum);
                if (sum > 1000) {
                    value = String.format("%.1fk", sum / 1000);
                }
                SpannableString ss = new SpannableString(Html.fromHtml(String.format(centerFormat, typeTitle, value)));
                pieChart.setCenterText(ss);

                bubbleVIew.setText(Html.fromHtml(descriptions.get(pieChart.getIndexForAngle(90))));

                // Empty completes after the delay, so this acts as a timer that snaps once the
                // initial animation is over.
                Observable.empty().delay(ANIMATION_DURATION, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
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
     * Negative indexes, such as the -1 used to clear highlights, are ignored.
     */
    public void spinToIndex(int index) {
        if (index >= 0) {
            int duration = 600;
            // rotate the chart so that the centre of the slice lies at 90 degrees
            float currentAngle = pieChart.getRotationAngle();
            float angle = pieChart.getDrawAngles()[index];
            float absoluteAngle = pieChart.getAbsoluteAngles()[index];
            // Absolute angles are cumulative slice ends, so subtracting half a slice gives its
            // centre. Example: rotation 270, slices of 90 and 270 degrees ending at 90 and 360;
            // index 0 gives (270 + 90 - 45) % 360 = 315 and target -225, which becomes 135, so the
            // chart spins from 270 to 405; index 1 gives 495 % 360 = 135 and target -45.
            float selectedAngle = (currentAngle + absoluteAngle - angle / 2.f) % 360.f;
            float targetAngle = 90.f - selectedAngle;
            // For a non-negative selectedAngle this keeps the turn between -180 and 180 degrees.
            if (targetAngle < -180.f) {
                targetAngle = targetAngle + 360.f;
            }

            pieChart.spin(duration, currentAngle, currentAngle + targetAngle, Easing.EasingOption.EaseOutBack);
            pieChart.highlightValue(index, 0);

            // The bubble text changes only when the spin ends; this timer is not stored, so later
            // gestures do not cancel it.
            Observable.empty().delay(duration, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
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

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Drops the highlight while the chart is being dragged.
        pieChart.highlightValue(-1, 0);
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // A new gesture end replaces any snap still pending from the previous one.
        if (spinSubscription != null) {
            spinSubscription.unsubscribe();
        }

        int action = me.getAction();
        // Only a finished drag schedules a snap, because single taps are handled by the
        // value-selected listener; the snap reads the slice at 90 degrees 600 ms later.
        if (action == MotionEvent.ACTION_UP && lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            spinSubscription = Observable.empty().delay(600, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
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
     * The remaining callbacks exist only to satisfy OnChartGestureListener and do nothing.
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
