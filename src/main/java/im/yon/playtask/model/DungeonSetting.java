/*
 * Lombok data holder for one keyed boolean setting; detail may be null.
 */
package im.yon.playtask.model;

import android.support.annotation.Nullable;

import lombok.Data;

@Data
public class DungeonSetting {
    String key;
    boolean value;
    String name;
    @Nullable String detail;
}
