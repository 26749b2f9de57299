/*
 * Stores a wish with a title, score, rank and loop, owned by a user and synchronized with the
 * server through the same push and pull scheme as the other tables. Creation stamps the owner and
 * saves the row locally before sending every field, while updates send only rank, loop and
 * deletion state. The pull stream pages through server wishes by the logged user's wish pull time
 * until an empty page arrives. getSatisfiedTimes counts the uncanceled WishHistory rows that refer
 * to this wish.
 */
package im.yon.playtask.model;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import rx.Observable;
import rx.functions.Func1;

/**
 * 愿望表
 */
@Data
public class Wish extends Table<Wish> {
    String title;
    int score;
    int rank;
    int loop;
    
    /**
     * Owner's server id from the user_id JSON field; rows where it is null match any user in the
     * queries below.
     */
    @SerializedName("user_id")
    Long userSid;

    public Wish(){

    }
    public Wish(String title, int score) {
        this.title = title;
        this.score = score;
    }

    @Override
    public Observable<Response<Table>> getPushObservable(boolean creation) {
        // On creation the current user's sid is stored and the row saved before the request, while
        // the request itself sends the logged user's sid.
        if (creation) {
            userSid = UserUtil.getCurrentUser().getSid();
            superSave();
            return API.wish.createWish(UserUtil.getLoggedUser().getSid(),
                    getTitle(),
                    getScore(),
                    getRank(),
                    getLoop(),
                    isDeleted(),
                    getModifiedTime(),
                    getCreatedTime());
        } else {
            // An update sends only rank, loop, the deleted flag and the modified time; title and
            // score go out only on creation.
            return API.wish.updateWish(getSid(),
                    getRank(),
                    getLoop(),
                    isDeleted(),
                    getModifiedTime());
        }
    }

    public static Observable<Table> getPushListObservable() {
        return Observable
                .just(null)
                .flatMap(new Func1<Object, Observable<? extends Table>>() {
                    @Override
                    public Observable<? extends Table> call(Object o) {
                        // Runs at subscription and picks this user's or unowned wishes that were
                        // never synced or were changed after their last sync.
                        return Observable.from(Wish.find(Wish.class,
                                "(user_sid = ? OR user_sid is null) AND (synchronized_time < modified_time OR synchronized_time is null)",
                                String.valueOf(UserUtil.getLoggedUser().getSid())));
                    }
                });
    }


    public static Observable<List<Table>> getPullObservable() {
        final User loggedUser = UserUtil.getLoggedUser();
        final Long userSid = loggedUser.getSid();
        // Pages until the server returns an empty list; each page moves the wish pull time to its
        // last record's modified time and saves the user, and a failed response ends the stream
        // with an error carrying its info.
        return Observable
                .just(null)
                .repeat()
                .concatMap(new Func1<Object, Observable<? extends Response<List<Wish>>>>() {
                    @Override
                    public Observable<? extends Response<List<Wish>>> call(Object o) {
                        return API.wish.getWishes(userSid, loggedUser.getWishPullTime());
                    }
                })
                .takeUntil(new Func1<Response<List<Wish>>, Boolean>() {
                    @Override
                    public Boolean call(Response<List<Wish>> listResponse) {
                        if (!listResponse.isSuccess())
                            throw new RuntimeException(listResponse.getInfo());
                        return listResponse.getData().size() == 0;
                    }
                })
                .map(new Func1<Response<List<Wish>>, List<Table>>() {
                    @Override
                    public List<Table> call(Response<List<Wish>> listResponse) {
                        List<Table> list;
                        if (listResponse.getData().size() == 0)
                            list = new ArrayList<Table>();
                        else {
                            // Cast through List<?> because a List<Wish> is not a List<Table>; the
                            // cast makes no copy.
                            list = (List<Table>) (List<?>) listResponse.getData();
                            loggedUser.setWishPullTime(listResponse.getData().get(list.size() - 1).getModifiedTime());
                            loggedUser.save(); //保存用户最后更新时间
                        }
                        return list;
                    }
                });
    }

    public static Observable<Wish> getAllOfCurrentUser() {
        return Observable
                .just(null)
                .flatMap(new Func1<Object, Observable<Wish>>() {
                             @Override
                             public Observable<Wish> call(Object o) {
                                 // Lists non-deleted wishes of the current user plus unowned ones,
                                 // with the deleted flag bound as the string "0"; unlike the push
                                 // query it ignores sync state.
                                 return Observable.from(Wish.find(Wish.class,
                                         "(user_sid = ? or user_sid is null) and deleted = ?",
                                         String.valueOf(UserUtil.getCurrentUser().getSid()), "0"));
                             }
                         }
                );
    }

    public long getSatisfiedTimes(){
        // Matches WishHistory rows on this wish's local id, not its server sid, and leaves out
        // canceled ones.
        return WishHistory.count(WishHistory.class, "wish = ? and canceled = 0", new String[]{String.valueOf(getId())});
    }



}
