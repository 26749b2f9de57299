/*
 * Abstract Sugar ORM base record adding sync metadata: a server id mapped from JSON "id", a random
 * UUID, timestamps and a soft-delete flag. save() marks the app UNSYNCED unless a sync is running,
 * superSave() skips that, and delete() only flags the row and saves it.
 */
package im.yon.playtask.model;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.util.DateUtil;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import rx.Observable;
import rx.schedulers.Schedulers;

@Data
public abstract class Table<T> extends SugarRecord {
    boolean deleted = false;
    long createdTime = DateUtil.now();
    long modifiedTime = DateUtil.now();
    @SerializedName("id") Long sid;
    long synchronizedTime;
    String uuid = UUID.randomUUID().toString();

    @Override
    public long save() {
        // getId() is null before the first insert, so a new row keeps its construction time as
        // modifiedTime.
        if (getId() != null) {
            modifiedTime = DateUtil.now();
        }

        MainActivity context = MainActivity.instance;
        if (context != null && context.getSyncStatus() != MainActivity.SyncStatus.SYNCING) {
            context.setSyncStatus(MainActivity.SyncStatus.UNSYNCED);
        }
        return super.save();
    }

    /**
     * Writes straight through, leaving modifiedTime and the sync status unchanged.
     */
    public void superSave() {
        super.save();
    }

    // Soft delete: only marks the record as deleted so the change can be synchronized
    @Override
    public boolean delete() {
        deleted = true;
        save();
        return true;
    }

    public static <T> int deleteAll(Class<T> type, String whereClause, String... whereArgs) {
        // Rows are flagged asynchronously on the io scheduler, so the returned -1 is not a count
        // and rows may still be unflagged when this returns.
        Observable.defer(() -> Observable.from(Table.<T>find(type, whereClause, whereArgs)))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(record -> ((Table) record).delete());

        return -1;
    }

    public static <T extends Table> T getBySid(Class<T> type, Long sid) {
        List<T> result;
        if (sid == null) {
            // A null sid needs "is null", because "sid = ?" never matches SQL NULL.
            result = Table.find(type, "sid is null");
        } else {
            result = Table.find(type, "sid = ?", String.valueOf(sid));
        }
        return result.size() == 0 ? null : result.get(0);
    }
}
