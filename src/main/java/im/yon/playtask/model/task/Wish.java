/*
 * Models a wish with a title and score that the current user syncs under "wishes" and can tag.
 * Tagging goes through WishTag join rows keyed by the local id, with deleted = 0 marking live
 * links, and satisfactions are counted from uncanceled WishHistory rows.
 */
package im.yon.playtask.model.task;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.model.Table;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

@Data
@EqualsAndHashCode(callSuper = false)
public class Wish extends Table<Wish> implements Taggable {

  String title;
  int score;
  int rank;
  int loop;

  @SerializedName("user_id") Long userSid;

  public static SyncHelper syncHelper = new SyncHelper<>(Wish.class, "wishes", new SyncHelper.SyncHandler<Wish>() {
    @Override
    public long getLastSyncTime() {
      return UserUtil.getCurrentUser().getWishPullTime();
    }

    @Override
    public void updateSyncTime(long syncTime) {
      UserUtil.getCurrentUser().setWishPullTime(syncTime);
    }
  });

  public Wish() {
  }

  public Wish(String title, int score) {
    this.title = title;
    this.score = score;
  }

  public static Observable<Wish> getAllOfCurrentUser() {
    // The query runs on subscription, and the deleted flag is bound as the string "0".
    return Observable.just(null).flatMap(new Func1<Object, Observable<Wish>>() {
      @Override
      public Observable<Wish> call(Object o) {
        return Observable.from(
            Wish.find(Wish.class, "(user_sid = ? or user_sid is null) and deleted = ?",
                String.valueOf(UserUtil.getCurrentUser().getSid()), "0"));
      }
    });
  }

  public long getSatisfiedTimes() {
    return count(WishHistory.class, "wish = ? and canceled = 0", new String[] {
        String.valueOf(getId())
    });
  }

  @Override public boolean delete() {
    // Live tag links of this wish are cleared first, then the wish goes through Table's own
    // delete.
    Table.deleteAll(WishTag.class, "wish = ? AND deleted = 0", String.valueOf(getId()));

    return super.delete();
  }

  public static Observable<List<Taggable>> getTaggable() {
    return Observable.defer(new Func0<Observable<List<Taggable>>>() {
      @Override public Observable<List<Taggable>> call() {
        // The double cast through raw List is needed because a List<Wish> is not a List<Taggable>
        // in Java generics; every element is a Wish, which implements Taggable.
        return Observable.just((List<Taggable>) (List) Wish.find(Wish.class,
          "(user_sid = ? OR user_sid is null) AND deleted = 0", String.valueOf(UserUtil.getCurrentUser().getSid())));
      }
    });
  }

  @Override public int getTaggableType() {
    return Tag.WISH_TYPE;
  }

  @Override public String getTaggableName() {
    return getTitle();
  }

  @Override public boolean isTagged(Tag tag) {
    return WishTag.count(WishTag.class, "wish = ? AND tag = ? AND deleted = 0",
      new String[] { String.valueOf(getId()), String.valueOf(tag.getId()) }) > 0;
  }

  @Override public void tag(Tag tag) {
    // This lookup ignores the deleted flag, so a link removed earlier is revived rather than
    // duplicated; only when none exists is a new WishTag created.
    List<WishTag> wishTags = WishTag.find(WishTag.class, "wish = ? AND tag = ?",
      String.valueOf(getId()), String.valueOf(tag.getId()));

    if (wishTags.size() > 0) {
      WishTag wishTag = wishTags.get(0);
      wishTag.setDeleted(false);
      wishTag.save();
    } else {
      WishTag wishTag = new WishTag();
      wishTag.setTag(tag);
      wishTag.setWish(this);

      wishTag.save();
    }

  }

  @Override public void untag(Tag tag) {
    // Only live links are matched, so untagging an untagged wish changes nothing.
    WishTag.deleteAll(WishTag.class, "wish = ? AND tag = ? AND deleted = 0", String.valueOf(getId()), String.valueOf(tag.getId()));
  }

  @Override public List<Tag> getTags() {
    // Collects the Tag of each live link; a wish with none returns an empty list.
    List<WishTag> wishTags = WishTag.find(WishTag.class, "wish = ? AND deleted = 0", String.valueOf(getId()));
    List<Tag> tags = new ArrayList<>();
    for (WishTag wishTag : wishTags) {
      tags.add(wishTag.getTag());
    }

    return tags;
  }
}
