/*
 * Links a wish to a tag and keeps those links in step with the server under "wish_tags", with the
 * pull checkpoint stored on the current user. On push the link is sent only once both ends have
 * server ids, which are added as wish_id and tag_id. On pull, those ids are turned back into local
 * Wish and Tag links.
 */
package im.yon.playtask.model.task;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.model.Table;
import im.yon.playtask.util.UserUtil;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class WishTag extends Table<WishTag> implements Tag.TagMapper {

    public static SyncHelper syncHelper = new SyncHelper<>(
            WishTag.class,
            "wish_tags",
            new SyncHelper.SyncHandler<WishTag>() {
                @Override
                public long getLastSyncTime() {
                    return UserUtil.getCurrentUser().getWishTagPullTime();
                }

                @Override
                public void updateSyncTime(long newSyncTime) {
                    UserUtil.getCurrentUser().setWishTagPullTime(newSyncTime);
                }

                @Override
                public @Nullable
                Map<String, Object> pushInterceptor(WishTag self, Map<String, Object> fields) {
                    Long wishSid = self.getWish().getSid();
                    Long tagSid = self.getTag().getSid();
                    // If either end is unsynced, null is returned in place of the fields;
                    // otherwise both server ids are added to the map.
                    if (wishSid == null || tagSid == null) {
                        fields = null;
                    } else {
                        fields.put("wish_id", wishSid);
                        fields.put("tag_id", tagSid);
                    }
                    return fields;
                }

                @Override
                public void pullInterceptor(WishTag self, @Nullable WishTag local) {
                    super.pullInterceptor(self, local);
                    // A link new to this device resolves both ends by server id; an existing one
                    // keeps its local copy's wish and tag.
                    if (local == null) {
                        Tag tag = Tag.getBySid(Tag.class, self.getTagSid());
                        Wish wish = Wish.getBySid(Wish.class, self.getWishSid());
                        self.setWish(wish);
                        self.setTag(tag);
                    } else {
                        self.setWish(local.getWish());
                        self.setTag(local.getTag());
                    }
                }
            }
    );

    Tag tag;
    Wish wish;
    @Ignore
    @SerializedName("wish_id")
    long wishSid;
    @Ignore
    @SerializedName("tag_id")
    long tagSid;
    @SerializedName("user_id")
    Long userSid;

    @Override
    public Taggable getTaggable() {
        // The wish is the tagged item for this mapping.
        return getWish();
    }

}
