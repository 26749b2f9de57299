/*
 * Holds one dungeon record as a serializable bean, where Lombok @Data supplies the remaining
 * accessors plus equals, hashCode and toString, and the hand-written getters derive values. getId
 * prefers dungeonId over id, and getStatus maps the int code through DungeonStatus.from. The time
 * getters turn the millisecond fields into Joda DateTime objects according to the utc flag.
 * getCashPledge adds the three integer money fields and divides the sum by 100.
 */
package im.yon.playtask.model.dungeon;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Data
public class Dungeon implements Serializable {

    /**
     * Fallback identifier that getId uses only when dungeonId is null.
     */
    private int id;
    @Nullable
    private Integer dungeonId;

    String title;
    @Nullable Integer maxPlayer;
    @Nullable String className;
    int currentPlayer;
    @Nullable Long startTime;
    @Nullable Long finishTime;
    @Nullable String detail;
    @Nullable Integer volume;

    @Nullable Integer fee;
    @Nullable Integer managerFee;
    @Nullable Integer pledge;
    @Nullable Double bronzePledge;

    @Nullable String statusStr;
    int status;
    String cover;
    String extraInfo;
    int target;
    int holiday;
    @Nullable Integer progress;
    /**
     * Selects how getStartTime and getFinishTime read the stored millisecond values.
     */
    boolean utc;
    long createdTime;

    @Nullable String report;
    List<DungeonAbout> about;

    @Nullable
    public Integer getDungeonId() {
        return dungeonId;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public Integer getMaxPlayer() {
        return maxPlayer;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    @Nullable
    public String getDetail() {
        return detail;
    }

    @Nullable
    public Integer getVolume() {
        return volume;
    }

    @Nullable
    public Integer getFee() {
        return fee;
    }

    @Nullable
    public Integer getManagerFee() {
        return managerFee;
    }

    @Nullable
    public Integer getPledge() {
        return pledge;
    }

    @Nullable
    public Double getBronzePledge() {
        return bronzePledge;
    }

    @Nullable
    public String getStatusStr() {
        return statusStr;
    }

    public String getCover() {
        return cover;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getTarget() {
        return target;
    }

    public int getHoliday() {
        return holiday;
    }

    @Nullable
    public Integer getProgress() {
        return progress;
    }

    public boolean isUtc() {
        return utc;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    @Nullable
    public String getReport() {
        return report;
    }

    public List<DungeonAbout> getAbout() {
        return about;
    }

    public DungeonStatus getStatus() {
        // Codes 0 to 5 map to the enum by ordinal; any other value, such as 6 or -1, yields null.
        return DungeonStatus.from(status);
    }

    public int getId() {
        // With dungeonId 7 and id 3 this returns 7; with dungeonId null it returns 3.
        return dungeonId != null ? dungeonId : id;
    }

    // Non-UTC timestamps hold local wall-clock time; shift them by the default zone offset.
    public DateTime getStartTime() {
        if (utc) {
            return new DateTime(startTime);
        } else {
            // Unboxing here requires startTime to be non-null in the non-utc branch.
            long timestamp = startTime;
            // Example: in a zone at UTC+8 the offset is 28,800,000 ms, so a value holding 12:00
            // read as UTC becomes the instant of 12:00 local time.
            timestamp -= DateTimeZone.getDefault().getOffset(startTime);
            return new DateTime(timestamp, DateTimeZone.getDefault());
        }
    }

    public DateTime getFinishTime() {
        if (utc) {
            return new DateTime(finishTime);
        } else {
            long timestamp = finishTime;
            // Same conversion as in getStartTime, applied to finishTime, which must be non-null in
            // this branch.
            timestamp -= DateTimeZone.getDefault().getOffset(finishTime);
            return new DateTime(timestamp, DateTimeZone.getDefault());
        }
    }

    @Nullable
    public Double getCashPledge() {
        // A null pledge means no cash pledge, whatever fee and managerFee hold.
        if (pledge == null) {
            return null;
        }
        // The integer sum is cast before dividing, so pledge 500, fee 100, managerFee 50 gives
        // 6.5; fee and managerFee are unboxed and must be non-null when pledge is set.
        return (double) (pledge + fee + managerFee) / 100;
    }
}
