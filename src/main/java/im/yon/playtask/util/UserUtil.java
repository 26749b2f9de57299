/*
 * Keeps the logged-in user in a static cache backed by the persisted UserDefault record, which
 * also holds the session id. getLoggedUser loads the user by the stored sid the first time it is
 * needed, and setLoggedUser updates the cache and the stored sid together. getCurrentUser never
 * returns null because it falls back to User.getInstance().
 */
package im.yon.playtask.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import im.yon.playtask.model.User;
import im.yon.playtask.model.UserDefault;

public class UserUtil {
    private static User loggedUser = null;

    @NonNull
    public static User getCurrentUser() {
        User user = getLoggedUser();
        return user != null ? user : User.getInstance();
    }

    public static String getSessionId() {
        return UserDefault.getInstance().getSessionId();
    }

    public static void setSessionId(String sessionId) {
        UserDefault.getInstance().setSessionId(sessionId);
        // Saved right away, so each change is persisted as soon as it is set.
        UserDefault.getInstance().save();
    }

    private static Long getLastLoggedUserSid() {
        return UserDefault.getInstance().getLastLoggedUserSid();
    }

    private static void setLastLoggedUserSid(Long sid) {
        UserDefault.getInstance().setLastLoggedUserSid(sid);
        UserDefault.getInstance().save();
    }

    @Nullable
    public static User getLoggedUser() {
        Long sid = getLastLoggedUserSid();
        // Once the cache is filled, the stored sid is no longer consulted, so setLoggedUser has to
        // replace the cache for a change to take effect.
        if (loggedUser == null && sid != null) {
            loggedUser = User.getBySid(User.class, sid);
        }
        return loggedUser;
    }

    public static void setLoggedUser(User loggedUser) {
        UserUtil.loggedUser = loggedUser;

        if (loggedUser == null) {
            // Clearing the stored sid as well stops a later getLoggedUser from reloading the old
            // user.
            setLastLoggedUserSid(null);
        } else {
            setLastLoggedUserSid(loggedUser.getSid());
        }
    }
}
