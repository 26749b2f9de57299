/*
 * Links a task to a tag as a syncable row; the sync handler translates between the local Task and
 * Tag objects and their server ids, and getTaggable exposes the task side to tag code.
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
public class TaskTag extends Table<TaskTag> implements Tag.TagMapper {

  Tag tag;
  Task task;

  /**
   * Server ids arrive on pull but are not stored; only the Task and Tag links persist.
   */
  @SerializedName("task_id") @Ignore long taskSid;
  @SerializedName("tag_id") @Ignore long tagSid;
  @SerializedName("user_id") Long userSid;

  public static SyncHelper syncHelper = new SyncHelper<>(TaskTag.class, "task_tags", new SyncHelper.SyncHandler<TaskTag>() {
    @Override
    public long getLastSyncTime() {
      return UserUtil.getCurrentUser().getTaskTagPullTime();
    }

    @Override
    public void updateSyncTime(long syncTime) {
      UserUtil.getCurrentUser().setTaskTagPullTime(syncTime);
    }

    @Nullable @Override
    public Map<String, Object> pushInterceptor(TaskTag self, Map<String, Object> fields) {
      Long taskSid = self.getTask().getSid();
      Long tagSid = self.getTag().getSid();

      // If either side has no server id, null is returned instead of fields; otherwise the server
      // ids overwrite the default task_id and tag_id entries.
      if (taskSid == null || tagSid == null) {
        fields = null;
      } else {
        fields.put("task_id", taskSid);
        fields.put("tag_id", tagSid);
      }

      return fields;
    }

    @Override
    public void pullInterceptor(TaskTag self, @Nullable TaskTag local) {
      super.pullInterceptor(self, local);

      // New rows resolve both links from their sids; known rows keep the local links.
      if (local == null) {
        Tag tag = Tag.getBySid(Tag.class, self.getTagSid());
        Task task = Task.getBySid(Task.class, self.getTaskSid());

        self.setTask(task);
        self.setTag(tag);
      } else {
        self.setTask(local.getTask());
        self.setTag(local.getTag());
      }
    }
  });

  @Override
  public Taggable getTaggable() {
    return getTask();
  }
}
