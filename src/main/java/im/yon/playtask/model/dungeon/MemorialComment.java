package im.yon.playtask.model.dungeon;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

/**
 * A comment on a memorial. A reply to another comment also names that comment's author in the
 * to* fields; a plain comment has them null.
 */
@Data
public class MemorialComment implements Serializable {

    int id;
    @SerializedName("from_user_id") int fromUserSid;
    String fromNickname;
    String fromAvatarUrl;
    @Nullable @SerializedName("to_user_id") Integer toUserSid;
    @Nullable String toNickname;
    String content;
    long createdTime;

}
