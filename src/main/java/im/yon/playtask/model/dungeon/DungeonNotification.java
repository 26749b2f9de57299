/*
 * Data holder for one dungeon notification: sender avatar, nickname, optional memorial, comment or
 * text, and creation time.
 */
package im.yon.playtask.model.dungeon;

import android.support.annotation.Nullable;

import lombok.Data;

@Data
public class DungeonNotification {

    String avatarUrl;
    String nickname;
    @Nullable Memorial memorial;
    @Nullable MemorialComment memorialComment;
    @Nullable String content;
    long createdTime;

}
