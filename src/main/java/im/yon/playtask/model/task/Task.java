/*
 * Persisted task model whose completion is derived from TaskHistory rows rather than stored as a
 * flag. getCompletedTimes counts uncanceled histories inside the current period: today for Daily,
 * this week for Weekly, and epoch 0 to now for Normal. isDone compares that count with loop.
 * setDone adds a history row and adds the task's score to the current user, and undo cancels the
 * newest row and takes the score back. Tags are TaskTag link rows; queries here match rows whose
 * user_sid is either the current user's sid or null.
 */
package im.yon.playtask.model.task;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.model.Table;
import im.yon.playtask.model.User;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

import org.joda.time.DateTime;

import rx.Observable;

@ToString
@Data
public class Task extends Table<Task> implements Taggable {
    /**
     * The int value is what the type column holds, so queries compare it directly, as in the
     * literal type = 0/1/2 filters of getPinnedTasksNum.
     */
    public enum TaskType {
        Daily(0),
        Weekly(1),
        Normal(2);

        private int value;

        TaskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The last pull time lives on the current User object, so it follows whichever user UserUtil
     * reports as current.
     */
    public static SyncHelper<Task> syncHelper = new SyncHelper<Task>(Task.class, "tasks", new SyncHelper.SyncHandler<Task>() {
        @Override
        public long getLastSyncTime() {
            return UserUtil.getCurrentUser().getTaskPullTime();
        }

        @Override
        public void updateSyncTime(long syncTime) {
            UserUtil.getCurrentUser().setTaskPullTime(syncTime);
        }
    });

    String title;
    int score;
    int type;
    /**
     * Number of completions per period that makes isDone true; with 0, isDone is never true.
     */
    int loop;
    int rank;
    boolean pinned;

    @SerializedName("user_id")
    Long userSid;

    public Task(){}


    /**
     * The query runs inside flatMap, so it executes on subscription, not when this method is
     * called. It returns non-deleted tasks of the given type, ordered by rank.
     */
    public static Observable<Task> getAllOfCurrentUser(final TaskType taskType) {
        return Observable.just(null).flatMap(o -> {
            List<Task> tasks = find(Task.class,
                    "(user_sid = ? or user_sid is null) and type = ? and deleted = ?",
                    new String[]{
                            String.valueOf(UserUtil.getCurrentUser().getSid()),
                            String.valueOf(taskType.getValue()),
                            "0"
                    }, null, "rank", null);

            return Observable.from(tasks);
        });
    }

    @Override
    public boolean delete() {
        // Removes this task's live TaskTag links first, so no live link is left pointing at the
        // deleted task.
        Table.deleteAll(TaskTag.class, "task = ? AND deleted = 0", String.valueOf(getId()));

        return super.delete();
    }

    public Task(String title, int score, TaskType type, int loop) {
        this.title = title;
        this.score = score;
        this.type = type.getValue();
        this.loop = loop;
    }

    /**
     * Finished Normal tasks are left out. Daily and Weekly tasks are always kept because their
     * done state resets with each period.
     */
    public static Observable<List<Taggable>> getTaggable() {
        return Observable.defer(() -> {
            List<Taggable> taggables = new ArrayList<>();

            List<Task> tasks = find(Task.class,
                    "(user_sid = ? OR user_sid is null) AND deleted = 0",
                            String.valueOf(UserUtil.getCurrentUser().getSid()));

            for (Task task : tasks) {
                if (!(task.getType() == TaskType.Normal.getValue() && task.isDone())) {
                    taggables.add(task);
                }
            }

            return Observable.just(taggables);
        });
    }

    /**
     * Example: loop 3 with three uncanceled completions this period gives true; loop 3 with two
     * gives false.
     */
    public boolean isDone() {
        return getLoop() != 0 && getLoop() == getCompletedTimes();
    }

    /**
     * getHistory reuses a canceled row from this period when the task is not done; otherwise a new
     * row is made. Either way the row is marked uncanceled and not deleted and is stamped now, so
     * it counts in getCompletedTimes. The score is added on every call.
     */
    public void setDone(boolean done) {
        if (done) {
            TaskHistory history = getHistory();
            if (history == null) {
                history = new TaskHistory(this);
            }
            history.setCanceled(false);
            history.setDeleted(false);
            history.setCompletionTime(DateUtil.now());
            history.save();

            User user = UserUtil.getCurrentUser();
            user.setScore(user.getScore() + getScore());
            user.save();
        } else {
            undo();
        }
    }

    /**
     * The window is [begin, end] in the same units DateUtil.now() returns. For Normal tasks it
     * spans from 0 to now, so every past uncanceled completion counts.
     */
    public int getCompletedTimes() {
        long begin = 0;
        long end = DateUtil.now();

        if (type == TaskType.Weekly.getValue()) {
            begin = DateUtil.beginOfWeek();
            end = DateUtil.endOfWeek();
        } else if (type == TaskType.Daily.getValue()) {
            begin = DateUtil.beginOfDay();
            end = DateUtil.endOfDay();
        }

        return (int) TaskHistory.count(TaskHistory.class,
                "task = ? and completion_time >= ? and completion_time <= ? and canceled = 0",
                new String[] {
                        String.valueOf(getId()),
                        String.valueOf(begin),
                        String.valueOf(end)
        });
    }

    /**
     * A task that is not done gets its newest canceled row from this period, so a completion can
     * be revived. A done task gets its newest uncanceled row.
     */
    public TaskHistory getHistory() {
        if (!isDone())
            return getLastHistory(true);
        else
            return getLastHistory(false);
    }

    /**
     * Score is subtracted only when an uncanceled completion exists in the current window, so an
     * undo with nothing to cancel leaves the score unchanged.
     */
    public void undo() {
        TaskHistory history = getLastHistory(false);
        if (history != null) {
            User user = UserUtil.getCurrentUser();
            user.setScore(user.getScore() - getScore());
            user.save();
            history.setCanceled(true);
            history.save();
        }
    }

    /**
     * Uses the same period window as getCompletedTimes. It sorts by completion_time descending
     * with limit "1" and returns the newest match, or null.
     */
    public TaskHistory getLastHistory(boolean canceled) {
        long begin = 0;
        long end = DateUtil.now();

        if (type == TaskType.Weekly.getValue()) {
            begin = DateUtil.beginOfWeek();
            end = DateUtil.endOfWeek();
        } else if (type == TaskType.Daily.getValue()) {
            begin = DateUtil.beginOfDay();
            end = DateUtil.endOfDay();
        }

        String whereClause = "task = ? and completion_time >= ? and completion_time <= ?";
        if (canceled)
            whereClause += " and canceled = 1";
        else
            whereClause += " and canceled = 0";

        List<TaskHistory> histories = TaskHistory.find(
                TaskHistory.class,
                whereClause,
                new String[] {
                        String.valueOf(getId()),
                        String.valueOf(begin),
                        String.valueOf(end)
                },
                null, "completion_time desc", "1");


        return histories.size() > 0 ? histories.get(0) : null;
    }

    /**
     * Counts pinned tasks still pending on the day of dt. isDone reflects only the current day or
     * week. So for a dt outside today, or outside this week, every pinned Daily or Weekly task
     * counts. Within the current period, only unfinished ones count. Normal tasks count only while
     * not done, whatever dt is.
     */
    public static int getPinnedTasksNum(DateTime dt) {
        int count = 0;

        // daily pinned task
        boolean onCurrentDay = DateUtil.beginOfDay(dt) == DateUtil.beginOfDay();
        for (Task task : find(Task.class, "(user_sid = ? or user_sid is null) and deleted =  0 and type = 0 " +
                        "and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid()))) {

            if (onCurrentDay) {
                if (!task.isDone()) count++;
            } else {
                count++;
            }

        }

        // weekly pinned task
        boolean onCurrentWeek = DateUtil.beginOfWeek(dt) == DateUtil.beginOfWeek();
        for (Task task : find(Task.class, "(user_sid = ? or user_sid is null) and deleted = 0 " +
                        "and type = 1 and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid()))) {

            if (onCurrentWeek) {
                if (!task.isDone()) count++;
            } else {
                count++;
            }
        }

        // normal pinned task
        for (Task task : find(Task.class, "(user_sid = ? or user_sid is null) and deleted = 0" +
                            " and type = 2 and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid()))) {
            if (!task.isDone()) count++;
        }

        return count;
    }

    @Override
    public String getTaggableName() {
        return getTitle();
    }

    @Override
    public boolean isTagged(Tag tag) {
        // Only links whose deleted flag is 0 count as tagged.
        return TaskTag.count(TaskTag.class,
                "task = ? AND tag = ? AND deleted = 0", new String[]{
                        String.valueOf(getId()),
                        String.valueOf(tag.getId())
                }) > 0;
    }

    @Override
    public void tag(Tag tag) {
        // The lookup ignores the deleted flag, so a link removed earlier is revived by clearing
        // the flag instead of inserting a second row.
        List<TaskTag> taskTags = TaskTag.find(TaskTag.class,
                "task = ? AND tag = ?", String.valueOf(getId()),
                String.valueOf(tag.getId()));

        // Prevent duplicate tag
        if (taskTags.size() > 0) {
            TaskTag taskTag = taskTags.get(0);
            taskTag.setDeleted(false);
            taskTag.save();
        } else {
            TaskTag taskTag = new TaskTag();
            taskTag.setTag(tag);
            taskTag.setTask(this);
            taskTag.save();
        }
    }

    @Override
    public void untag(Tag tag) {
        // Matches only live links, so untagging an untagged task changes nothing.
        TaskTag.deleteAll(TaskTag.class, "task = ? AND tag = ? AND deleted = 0",
                String.valueOf(getId()),
                String.valueOf(tag.getId()));
    }

    @Override
    public List<Tag> getTags() {
        // Returns tags in the order the live links come back from the query.
        List<TaskTag> taskTags = TaskTag.find(TaskTag.class,
                "task = ? AND deleted = 0", String.valueOf(getId()));

        List<Tag> tags = new ArrayList<>();
        for (TaskTag taskTag : taskTags) {
            tags.add(taskTag.getTag());
        }

        return tags;
    }

    @Override
    public int getTaggableType() {
        return Tag.TASK_TYPE;
    }
}
