/*
 * Records each time a wish is satisfied, as a bill that spends the wish's score, and keeps those
 * records in step with the server under "wish_histories". A pulled record carries only the wish's
 * server id, which the sync handler resolves to the local Wish. A record is pushed only once its
 * wish has a server id, because the create URL is built from that id. Cancelling flags the record,
 * refunds the score to the current user and may restore the wish. The list and statistics queries
 * share one filter: rows of the current user or with no user, neither deleted nor canceled.
 */
package im.yon.playtask.model.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.Application;
import im.yon.playtask.model.Table;
import im.yon.playtask.model.User;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.Subscriber;

@Data
@EqualsAndHashCode(callSuper = false)
public class WishHistory extends Table<WishHistory> implements Bill {
    /**
     * The pull checkpoint is read from and written to the current user, so each user keeps their
     * own last pull time for wish histories.
     */
    public static SyncHelper syncHelper = new SyncHelper<>(
            WishHistory.class,
            "wish_histories",
            new SyncHelper.SyncHandler<WishHistory>() {
                @Override
                public long getLastSyncTime() {
                    return UserUtil.getCurrentUser().getWishHistoryPullTime();
                }

                @Override
                public @Nullable
                Map<String, Object> pushInterceptor(WishHistory self, Map<String, Object> fields) {
                    // Returns null without running the default interceptor while the wish has no
                    // server id, since getCreateUrl below formats that id into the URL.
                    if (self.getWish().getSid() == null) {
                        return null;
                    }
                    return super.pushInterceptor(self, fields);
                }

                @Override
                public String getCreateUrl(WishHistory wishHistory, String name) {
                    // For a wish with server id 12, this gives "wishes/12/" followed by name.
                    return String.format("wishes/%d/%s", wishHistory.getWish().getSid(), name);
                }

                @Override
                public void pullInterceptor(WishHistory self, @Nullable WishHistory local) {
                    // After the base step, the local Wish link is set. A record new to this device
                    // is looked up by wishSid; an existing one keeps its local copy's link instead
                    // of resolving it again.
                    super.pullInterceptor(self, local);
                    if (local == null) {
                        Wish wish = Wish.getBySid(Wish.class, self.getWishSid());
                        self.setWish(wish);
                    } else {
                        self.setWish(local.getWish());
                    }
                }

                @Override
                public void updateSyncTime(long newSyncTime) {
                    UserUtil.getCurrentUser().setWishHistoryPullTime(newSyncTime);
                }
            }
    );
    Wish wish;
    @SerializedName("wish_id")
    @Ignore
    long wishSid;
    /**
     * Milliseconds since the epoch; the grouping SQL divides it by 1000 for 'unixepoch'.
     */
    long satisfiedTime;
    boolean canceled;
    /**
     * Nullable; every query here counts rows with a null user_sid as the current user's.
     */
    @SerializedName("user_id")
    Long userSid;

    public WishHistory() {
    }

    public WishHistory(Wish wish) {
        this.wish = wish;
        // A new history is stamped with the moment of creation as its satisfied time.
        this.satisfiedTime = DateUtil.now();
    }

    @Override
    public String getBillTitle() {
        return wish.getTitle();
    }

    @Override
    public long getBillTime() {
        return satisfiedTime;
    }

    @Override
    public long getBillScore() {
        // Negative because satisfying a wish spends its score: a wish worth 30 yields a bill of
        // -30.
        return -wish.getScore();
    }

    @Override
    public void deleteBill() {
        delete();
    }

    @Override
    public void cancelBill() {
        //  consider loop task
        if (wish.getLoop() == 1) {
            // When loop is 1, the wish's deleted flag is cleared and saved; other wishes are left
            // unchanged.
            wish.setDeleted(false);
            wish.save();
        }
        // Once canceled is saved, the canceled = 0 filter keeps this record out of every list and
        // statistic below.
        canceled = true;
        save();
        User user = UserUtil.getCurrentUser();
        // Refund: adds back the score that getBillScore reported as negative, so 30 spent returns
        // 30.
        user.setScore(user.getScore() + wish.getScore());
        user.save();
    }

    public static Observable<WishHistory> getAllOfCurrentUser() {
        // just(null) with flatMap postpones the query and the current-user lookup until
        // subscription, as defer does in between.
        return Observable.just(null)
                .flatMap(o -> Observable.from(find(WishHistory.class, "(user_sid = ? or user_sid is null)" +
                        " and deleted = 0 and canceled = 0", String.valueOf(UserUtil.getCurrentUser().getSid()))));
    }

    public static Observable<WishHistory> between(long begin, long end) {
        // Begin is inclusive and end exclusive; results come sorted by satisfied_time ascending.
        return Observable.defer(() -> Observable.from(
                find(WishHistory.class, "(user_sid = ? or user_sid is null)" +
                        " and deleted = 0 and canceled = 0 and satisfied_time >= ? and satisfied_time < ?",
                new String[] {String.valueOf(UserUtil.getCurrentUser().getSid()), String.valueOf(begin), String.valueOf(end)},
                null, "satisfied_time", null)
        ));
    }

    public static Observable<StatisticEntry> groupByTimeBetween(
            final long begin, final long end, final String dateFormat) {
        return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {
            @Override
            public void call(Subscriber<? super StatisticEntry> subscriber) {
                DateTimeZone tz = DateTimeZone.getDefault();
                // Local offset minus two hours, so buckets start at 02:00 local time. At UTC+8 the
                // offset is 6h: a wish at 01:30 local (17:30 UTC the day before) plus 6h is 23:30
                // the day before, so it counts toward the previous day.
                int offset = tz.getOffset(new DateTime()) - 2 * 60 * 60 * 1000;

                SQLiteDatabase database = Application.getDB();
                // Each bucket reports min(satisfied_time), its earliest wish, as its time;
                // dateFormat is a strftime pattern, so '%Y-%m-%d' gives one bucket per day.
                String sql = "" +
                        "select min(satisfied_time), sum(wish.score) from wish_history " +
                        "join wish on wish_history.wish = wish.id " +
                        "where (wish_history.user_sid = %d or wish_history.user_sid is null)" +
                        " and satisfied_time >= %d and satisfied_time < %d " +
                        "and canceled = 0 and wish_history.deleted = 0 " +
                        "group by strftime('%s', (satisfied_time + %d) / 1000, 'unixepoch') " +
                        "order by satisfied_time;";
                // The numbers fill the %d slots in order, and dateFormat goes into the quoted '%s'
                // inside strftime.
                sql = String.format(sql, UserUtil.getCurrentUser().getSid(), begin, end, dateFormat, offset);
                Cursor cursor = database.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    StatisticEntry entry = new StatisticEntry();
                    entry.setTime(cursor.getLong(0));
                    // wishes spend score, so the sum is negated
                    entry.setSum(-cursor.getDouble(1));
                    subscriber.onNext(entry);
                }
                // The cursor is closed before completion is signalled, once every row has been
                // emitted.
                cursor.close();
                subscriber.onCompleted();
            }
        }).onBackpressureBuffer();
    }

    /**
     * Groups by title alone, so separate wishes sharing a title merge into one entry with a
     * combined count and sum.
     */
    public static Observable<StatisticEntry> groupByTitleBetween(final long begin, final long end) {
        return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {
            @Override
            public void call(Subscriber<? super StatisticEntry> subscriber) {
                SQLiteDatabase database = Application.getDB();
                String sql = "" +
                        "select wish.title, count(satisfied_time), sum(wish.score) from wish_history " +
                        "join wish on wish_history.wish = wish.id " +
                        "where (wish_history.user_sid = %d or wish_history.user_sid is null)" +
                        " and satisfied_time >= %d and satisfied_time < %d " +
                        "and canceled = 0 and wish_history.deleted = 0 " +
                        "group by wish.title " +
                        "order by satisfied_time;";
                sql = String.format(sql, UserUtil.getCurrentUser().getSid(), begin, end);
                Cursor cursor = database.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    StatisticEntry entry = new StatisticEntry();
                    entry.setTitle(cursor.getString(0));
                    entry.setCount(cursor.getInt(1));
                    // wishes spend score, so the sum is negated
                    entry.setSum(-cursor.getDouble(2));
                    subscriber.onNext(entry);
                }
                cursor.close();
                subscriber.onCompleted();
            }
        }).onBackpressureBuffer();
    }

}
