/*
 * Stores app-wide preferences, namely the last logged-in user's sid and the session id, in one
 * cached row that is loaded from the first stored row, or created and saved on first access.
 */
package im.yon.playtask.model;

import java.util.Iterator;

import lombok.Data;

/**
 * 用于保存用户偏好设置
 * 但该对象非线程安全
 */

@Data
public class UserDefault extends Table<UserDefault> {

    Long lastLoggedUserSid;
    String sessionId;

    private static UserDefault instance;

    public static UserDefault getInstance() {
        if (instance != null) {
            return instance;
        }
        Iterator<UserDefault> iterator = findAll(UserDefault.class);
        if (iterator.hasNext()) {
            instance = iterator.next();
        } else {
            instance = new UserDefault();
            instance.save();
        }
        return instance;
    }
}
