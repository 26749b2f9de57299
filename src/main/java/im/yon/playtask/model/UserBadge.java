/*
 * Holds badge counts per dungeon; every method treats a null map as empty, so reads give 0 and
 * writes are dropped.
 */
package im.yon.playtask.model;

import android.support.annotation.Nullable;

import java.util.Map;

public class UserBadge {

    @Nullable
    Map<String, Integer> dungeons;

    public int getBadgeOfDungeon(int sid) {
        if (this.dungeons == null)
            return 0;
        // Keys are strings, so sid 7 is looked up as "7"; a missing key counts as 0.
        Integer badge = this.dungeons.get(String.valueOf(sid));
        return badge == null ? 0 : badge;
    }

    public int getTotal() {
        if (this.dungeons == null)
            return 0;
        int result = 0;
        for (int badge : this.dungeons.values()) {
            result += badge;
        }
        return result;
    }

    /**
     * 仅限本地操作
     */
    public void setBadgeOfDungeon(int sid, int badge) {
        if (this.dungeons == null)
            return;
        this.dungeons.put(String.valueOf(sid), badge);
    }
}
