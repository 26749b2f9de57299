/*
 * Persists the current user's profile, score, balance and per-category pull timestamps as a table
 * row, cached in one static instance. getInstance loads that instance on first use, or creates and
 * saves a new row when none is found. pull fetches the server copy for this sid, carries over the
 * local pull timestamps and row id, saves it, sets it as the logged user and broadcasts a badge
 * update.
 */
package im.yon.playtask.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.orm.dsl.Ignore;

import im.yon.playtask.Application;
import im.yon.playtask.api.API;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.util.UserUtil;

import lombok.Data;
import rx.Observable;

@Data
public class User extends Table<User> {

    int score;
    String account;
    String email;
    int bronze;
    long taskPullTime;
    long taskHistoryPullTime;
    long wishPullTime;
    long wishHistoryPullTime;
    long taskAlarmPullTime;
    long tagPullTime;
    long taskTagPullTime;
    long wishTagPullTime;
    String nickname;
    String avatarUrl;
    int balance;

    @Ignore
    UserBadge badge = new UserBadge();


    private static User instance;

    public static User getInstance() {
        if (instance != null) {
            return instance;
        }
        User user = getBySid(User.class, null);
        if (user != null) {
            instance = user;
        } else {
            instance = new User();
            instance.save();
        }
        return instance;
    }

    /**
     * Keeps this device's sync progress: without it, the pull times in the server response would
     * replace the ones recorded locally.
     */
    public void pullInterceptor(User local) {
        this.taskPullTime = local.getTaskPullTime();
        this.taskHistoryPullTime = local.getTaskHistoryPullTime();
        this.wishPullTime = local.getWishPullTime();
        this.wishHistoryPullTime = local.getWishHistoryPullTime();
        this.taskAlarmPullTime = local.getTaskAlarmPullTime();
        this.tagPullTime = local.getTagPullTime();
        this.taskTagPullTime = local.getTaskTagPullTime();
        this.wishTagPullTime = local.getWishTagPullTime();
    }

    public Observable<Table> pull() {
        return API.user.getUser(this.getSid()).map(userResponse -> {
            if (!userResponse.isSuccess()) {
                throw new RuntimeException(userResponse.getInfo());
            }


            User serverUser = userResponse.getData();
            serverUser.pullInterceptor(this);
            // Reusing the local id makes superSave update the existing row instead of adding a
            // second user row.
            serverUser.setId(this.getId());
            serverUser.superSave();
            UserUtil.setLoggedUser(serverUser);
            LocalBroadcastManager.getInstance(Application.getContext())
                    .sendBroadcast(new Intent(Config.Broadcast.USER_BADGE));
            return serverUser;
        });
    }

    public void setScore(int score) {
        this.score = score;
        // The broadcast needs a context, so score changes made while no MainActivity exists send
        // no notice.
        if (MainActivity.instance != null) {
            LocalBroadcastManager.getInstance(MainActivity.instance)
                    .sendBroadcast(new Intent(Config.Broadcast.USER_SCORE));
        }
    }
}
