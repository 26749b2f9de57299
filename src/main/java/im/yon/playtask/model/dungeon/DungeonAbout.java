/*
 * Serializable header and body section of a dungeon's about list, with a fold flag.
 */
package im.yon.playtask.model.dungeon;

import java.io.Serializable;

import lombok.Data;

@Data
public class DungeonAbout implements Serializable {

    String header;
    String body;

    boolean fold;

}
