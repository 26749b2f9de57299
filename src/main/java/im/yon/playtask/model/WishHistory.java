/*
 * Records each satisfaction of a wish as a bill entry that costs the wish's score, and syncs these
 * records with the server. To push, getPushListObservable picks local rows that need syncing, and
 * getPushObservable either creates each one on the server or updates it there. To pull,
 * getPullObservable fetches pages starting at the user's stored pull time and moves that time
 * forward. pullInterceptor then links each pulled record to its Wish. The remaining static methods
 * read local SQLite for lists and grouped statistics, turning stored scores into negative sums.
 */
package im.yon.playtask.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.Application;
import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

@Data
public class WishHistory extends Table<WishHistory> implements Bill {

    @Getter Wish wish;
    @Getter @SerializedName("wish_id") @Ignore long wishSid;
    @Getter long satisfiedTime;
    @Getter boolean canceled;
    /**
     * Null while the row has not yet been pushed; every query below treats null-owner rows as the
     * current user's.
     */
    @SerializedName("user_id") @Getter Long userSid;

    public WishHistory() {
        // necessary
    }

    /**
     * Stamps the satisfaction time when the record is built, so the bill time is the moment the
     * wish was redeemed.
     */
    public WishHistory(Wish wish) {
        this.wish = wish;
        this.satisfiedTime = DateUtil.now();
    }

    @Override public String getBillTitle() {
        return wish.title;
    }

    @Override public int getBillBronze() {
        return 0;
    }

    @Override public long getBillTime() {
        return satisfiedTime;
    }

    /**
     * Negative because redeeming a wish spends points: a wish scoring 30 shows as -30.
     */
    @Override public long getBillScore() {
        return -wish.score;
    }

    /**
     * Undoes a redemption: a wish whose loop is 1 gets its deleted flag cleared, the history is
     * marked canceled, and the user gets the score back, e.g. score 100 plus wish score 30 becomes
     * 130.
     */
    @Override public void cancelBill() {
        if (wish.getLoop() == 1) {
            wish.deleted = false;
            wish.save();
        }
        canceled = true;
        save();

        User user = UserUtil.getCurrentUser();
        user.setScore(user.getScore() + wish.getScore());
        user.save();
    }

    @Override public void deleteBill() {
        delete();
    }

    /**
     * For a newborn record, the current user is stamped as owner and the row is saved locally
     * before any request is built.
     */
    @Override public Observable<Response<Table>> getPushObservable(boolean newborn) {
        Observable<? extends Response<? extends Table>> observable;
        if (newborn) {
            userSid = UserUtil.getCurrentUser().getSid();
            superSave();

            // With no server sid on the wish, the server cannot link the history to it, so nothing
            // is sent this round.
            if (wish.getSid() == null) {
                // parent not synchronized
                observable = Observable.empty();
            } else {
                observable = API.wish.createWishHistory(wish.getSid(), isCanceled(), getSatisfiedTime(),
                        isDeleted(), getModifiedTime(), getCreatedTime());
            }
        } else {
            observable = API.wish.updateWishHistory(getSid(), isCanceled(), getSatisfiedTime(),
                    isDeleted(), getModifiedTime());
        }
        // Unchecked cast widening the API response type to the generic Table response the sync
        // code expects.
        return (Observable<Response<Table>>) observable;
    }

    /**
     * The find is wrapped in flatMap over just(null) so the query runs at subscription time, not
     * when the observable is built. It selects rows never synchronized or modified since their
     * last sync.
     */
    public static Observable<Table> getPushListObservable() {
        return Observable.just(null)
                .flatMap(new Func1<Object, Observable<? extends Table>>() {
                    @Override public Observable<? extends Table> call(Object o) {
                        return Observable.from(find(WishHistory.class,
                                "(user_sid = ? OR user_sid is null) AND " +
                                        "(synchronized_time < modified_time OR synchronized_time is null)",
                                String.valueOf(UserUtil.getLoggedUser().getSid())));
                    }
                });
    }

    /**
     * Requests repeat forever, and concatMap issues each one only after the previous page is done.
     * Each call reads the user's pull time afresh, which map has just advanced, so each page
     * continues from the last. takeUntil still emits the empty page that ends the loop, and map
     * turns it into an empty list. An unsuccessful response throws, which ends the stream with an
     * error.
     */
    public static Observable<List<Table>> getPullObservable() {
        final User user = UserUtil.getLoggedUser();
        final Long userSid = user.getSid();
        return Observable.just(null).repeat()
                .concatMap(new Func1<Object, Observable<Response<List<WishHistory>>>>() {
                    @Override public Observable<Response<List<WishHistory>>> call(Object o) {
                        return API.wish.getWishHistories(
                                userSid,
                                user.getWishHistoryPullTime());
                    }
                })
                .takeUntil(new Func1<Response<List<WishHistory>>, Boolean>() {
                    @Override public Boolean call(Response<List<WishHistory>> response) {
                        if (!response.isSuccess()) {
                            throw new RuntimeException(response.getInfo());
                        }

                        return response.getData().size() == 0;
                    }
                })
                .map(new Func1<Response<List<WishHistory>>, List<Table>>() {
                    @Override public List<Table> call(Response<List<WishHistory>> response) {
                        List<WishHistory> list;
                        if (response.getData().size() == 0) {
                            list = new ArrayList<>();
                        } else {
                            list = response.getData();

                            // update user pull time
                            user.setWishHistoryPullTime(
                                    response.getData().get(list.size() - 1).getModifiedTime());
                            user.save();
                        }
                        // Double cast needed because List<WishHistory> cannot be cast directly to
                        // List<Table>.
                        return (List<Table>) (List<?>) list;
                    }
                });
    }

    /**
     * Keeps the already linked Wish of a local copy; otherwise looks it up by wishSid, and get(0)
     * throws if no local wish has that sid.
     */
    @Override public void pullInterceptor(WishHistory local) {
        if (local == null) {
            wish = Wish.find(Wish.class, "sid = ?", String.valueOf(wishSid)).get(0);
        } else {
            wish = local.wish;
        }
    }

    /**
     * Lists the current user's histories that are neither deleted nor canceled, with the query
     * again run at subscription.
     */
    public static Observable<WishHistory> getAllOfCurrentUser() {
        return Observable.just(null)
                .flatMap(new Func1<Object, Observable<WishHistory>>() {
                    @Override public Observable<WishHistory> call(Object o) {
                        return Observable.from(find(WishHistory.class,
                                "(user_sid = ? or user_sid is null) and " +
                                        "deleted = 0 and " +
                                        "canceled = 0",
                                String.valueOf(
                                        UserUtil.getCurrentUser().getSid()
                                )));
                    }
                });
    }

    /**
     * Range is half-open: with begin 1000 and end 2000, a record at 2000 is excluded. Results are
     * ordered by satisfied_time, and defer runs the query per subscription.
     */
    public static Observable<WishHistory> between(final long begin, final long end) {
        return Observable.defer(new Func0<Observable<WishHistory>>() {
            @Override public Observable<WishHistory> call() {
                return Observable.from(find(WishHistory.class,
                        "(user_sid = ? or user_sid is null) and " +
                                "deleted = 0 and " +
                                "canceled = 0 and " +
                                "satisfied_time >= ? and " +
                                "satisfied_time < ?",
                        new String[]{
                                String.valueOf(
                                        UserUtil.getCurrentUser().getSid()),
                                String.valueOf(begin),
                                String.valueOf(end)
                        },
                        null,
                        "satisfied_time",
                        null));
            }
        });
    }

    /**
     * Buckets redemptions by the strftime pattern withFormat applied to local time. Each entry
     * carries the earliest satisfied_time in its bucket and the negated score sum.
     */
    public static Observable<StatisticEntry> groupByTimeBetween(final long begin, final long end,
                                                                final String withFormat) {
        return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {
            @Override public void call(Subscriber<? super StatisticEntry> subscriber) {
                // time difference in milliseconds of now compared to UTC
                DateTimeZone dateTimeZone = DateTimeZone.getDefault();
                // The offset is taken for the current instant and applied to every row in the
                // range.
                int timeDiffFromUTC = dateTimeZone.getOffset(new DateTime());

                // group boundaries are shifted back by two hours
                timeDiffFromUTC -= 7200000;

                SQLiteDatabase database = Application.getDB();
                String sql = "select min(satisfied_time), sum(wish.score) " +
                        "from wish_history " +
                        "join wish on wish_history.wish = wish.id " +
                        "where " +
                        "(wish_history.user_sid = %d or wish_history.user_sid is null) " +
                        "and satisfied_time >= %d and satisfied_time < %d and canceled = 0 " +
                        "and wish_history.deleted = 0 " +
                        "group by strftime('%s', (satisfied_time + %d) / 1000, 'unixepoch') " +
                        "order by satisfied_time;";
                // Fills the %d and %s placeholders in order: user sid, begin, end, the strftime
                // pattern, then the shifted offset.
                sql = String.format(sql,
                        UserUtil.getCurrentUser().getSid(),
                        begin,
                        end,
                        withFormat,
                        timeDiffFromUTC
                );

                Cursor cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    StatisticEntry item = new StatisticEntry();
                    item.setTime(cursor.getLong(0));
                    item.setSum(-cursor.getDouble(1));

                    subscriber.onNext(item);
                }
                cursor.close();

                // onBackpressureBuffer below holds these emissions, because this create loop
                // pushes rows without checking downstream requests.
                subscriber.onCompleted();
            }
        }).onBackpressureBuffer();
    }

    /**
     * Groups the current user's uncanceled, undeleted redemptions in [begin, end) by wish title.
     * Each entry gives the title, the number of redemptions and the negated score sum, e.g. two
     * redemptions of a 30-point wish give count 2 and sum -60.
     */
    public static Observable<StatisticEntry> groupByTitleBetween(final long begin,
                                                                 final long end) {
        return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {
            @Override public void call(Subscriber<? super StatisticEntry> subscriber) {
                SQLiteDatabase database = Application.getDB();
                String sql = "select wish.title, count(satisfied_time), sum(wish.score) " +
                        "from wish_history " +
                        "join wish on wish_history.wish = wish.id " +
                        "where " +
                        "(wish_history.user_sid = %d or wish_history.user_sid is null) " +
                        "and satisfied_time >= %d and satisfied_time < %d and canceled = 0 " +
                        "and wish_history.deleted = 0 " +
                        "group by wish.title " +
                        "order by satisfied_time;";
                sql = String.format(sql,
                        UserUtil.getCurrentUser().getSid(),
                        begin,
                        end
                );

                Cursor cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    StatisticEntry item = new StatisticEntry();
                    item.setTitle(cursor.getString(0));
                    item.setCount(cursor.getInt(1));
                    item.setSum(-cursor.getDouble(2));

                    subscriber.onNext(item);
                }
                cursor.close();

                subscriber.onCompleted();
            }
        }).onBackpressureBuffer();
    }
}
