package im.yon.playtask.model.dungeon;

import lombok.Data;

/**
 * One reason offered when reporting a memorial. The value is sent as the report's category.
 */
@Data
public class MemorialReportCategory {

    String name;
    int value;

}
