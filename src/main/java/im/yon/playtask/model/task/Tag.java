/*
 * Tag row for tasks or wishes, stored locally and synced as the tags collection, with its pull
 * time kept on the current user. Links between tags and items live in the TaskTag or WishTag
 * table, chosen by the tag's type. Counting, listing items and deleting all go through that link
 * table.
 */
package im.yon.playtask.model.task;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.model.Table;
import im.yon.playtask.util.UserUtil;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import rx.Observable;

@Data
@EqualsAndHashCode(callSuper = false)
public class Tag extends Table<Tag>{
    public static final int TASK_TYPE = 0;
    public static final int WISH_TYPE = 1;

    /**
     * Only the two required hooks are overridden, so create paths and pull merges use the
     * SyncHandler defaults.
     */
    public static SyncHelper<Tag> syncHelper = new SyncHelper<>(Tag.class,"tags", new SyncHelper.SyncHandler<Tag>() {

        @Override
        public long getLastSyncTime() {
            return UserUtil.getCurrentUser().getTagPullTime();
        }

        @Override
        public void updateSyncTime(long syncTime) {
            UserUtil.getCurrentUser().setTagPullTime(syncTime);
        }
    });

    String name;
    int type;
    @SerializedName("user_id")
    Long userSid;

    public interface TagMapper {
        Taggable getTaggable();
    }

    /**
     * Counts live links to this tag; any type other than task counts wish links here, while
     * getMapperType falls back to task links.
     */
    public long getCount() {
        return count(getType()==TASK_TYPE? TaskTag.class:WishTag.class,"tag = ? AND deleted = 0",new String[]{String.valueOf(getId())});
    }

    /**
     * Tags of one type that belong to the current user or to no user and are not deleted, sorted
     * by name.
     */
    public static List<Tag> getAll(int type) {
        return find(
                Tag.class,
                "(user_sid = ? OR user_sid is null) AND deleted = ? AND type = ?",
                new String[]{String.valueOf(UserUtil.getCurrentUser().getSid()), "0", String.valueOf(type)}, null, "name", null
        );
    }
    /**
     * Wrapping in just(null) delays the link query until subscription; each link resolves to its
     * item, and deleted items are dropped.
     */
    public <T extends Taggable> Observable<T> getItems(Class<T> type){
        return Observable.just(null)
                .flatMap(o -> {
                    Class mapperType;
                    if(this.type==TASK_TYPE){
                        mapperType=TaskTag.class;
                    }else{
                        mapperType=WishTag.class;
                    }
                    return Observable.from(
                        Table.find(mapperType, "(user_sid = ? OR user_sid is null) AND tag = ? AND deleted = 0",
                            String.valueOf(UserUtil.getCurrentUser().getSid()),
                            String.valueOf(getId())
                        )
                    ).map(link -> ((TagMapper)link).getTaggable());
                })
                .filter(taggable -> !((Table)taggable).isDeleted());
    }

    @Override
    public boolean delete() {
        // Live links are removed before the tag itself, so no item stays attached to a deleted
        // tag.
        deleteAll(getMapperType(),"tag = ? AND deleted = 0",String.valueOf(getId()));
        return super.delete();
    }
    private Class<?> getMapperType(){
        Class mapperType;
        switch (type){
            case TASK_TYPE:
                mapperType = TaskTag.class;
                break;
            case WISH_TYPE:
                mapperType = WishTag.class;
                break;
            default:
                mapperType = TaskTag.class;
                break;
        }
        return mapperType;
    }

    public static List<Tag> getTags(List<Integer> tagIds) {
        // Joins the ids into an IN list, e.g. [3, 5] gives id IN (3,5).
        return find(Tag.class,"id IN ("+ TextUtils.join(",",tagIds)+")");
    }

    @Override
    public String toString() {
        return getName();
    }
}
