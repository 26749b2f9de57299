package im.yon.playtask.model.dungeon;

import lombok.Data;

/**
 * A filter button of the dungeon list. Its id is sent as category_id.
 */
@Data
public class DungeonCategory {

    int id;
    String name;

}
