package im.yon.playtask.model.dungeon;

import java.io.Serializable;

import lombok.Data;

/**
 * A like on a memorial; userId is the liker's sid.
 */
@Data
public class MemorialLike implements Serializable {

    int id;
    int userId;
    String nickname;
    String avatarUrl;

}
