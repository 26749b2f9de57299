package im.yon.playtask.model.dungeon;

/**
 * Constant order defines the numeric codes, so reordering or inserting constants changes how
 * stored codes map.
 */
public enum DungeonStatus {

    Open,

    Joined,

    Failed,

    SettlingPledge,

    SettlingReward,

    Success;

    /**
     * Returns the status with the given ordinal, or null if it is out of range.
     */
    public static DungeonStatus from(int code) {
        DungeonStatus status = null;

        try {
            status = DungeonStatus.values()[code];
        } catch (ArrayIndexOutOfBoundsException e) {
            // unknown code: no status
        }
        return status;
    }

}
