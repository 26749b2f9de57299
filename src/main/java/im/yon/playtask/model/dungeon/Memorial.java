package im.yon.playtask.model.dungeon;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.model.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A check-in or leave day posted in a dungeon, with its likes and comments. Passed between
 * activities as a Serializable extra.
 */
@Data
public class Memorial implements Serializable {

    int id;
    @SerializedName("user_id") int userSid;
    String nickname;
    String avatarUrl;
    @Nullable String content;
    long createdTime;
    @Nullable Image image;
    String statusStr;
    List<MemorialLike> likes = new ArrayList<>();
    List<MemorialComment> comments = new ArrayList<>();

}
