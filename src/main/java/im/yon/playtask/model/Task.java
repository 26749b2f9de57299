/*
 * Task records are persisted through the Table base, and each completion is stored as a
 * TaskHistory row. Completions are counted per period: daily tasks within today, weekly tasks
 * within this week, and any other type from 0 to now. isDone compares that count with loop, while
 * setDone and undo write or cancel history rows and adjust the current user's score by the task's
 * score. Static queries match rows whose user_sid is the current user's sid or null. Push
 * observables send new or changed rows to the API, and the pull observable pages tasks in from the
 * server, advancing the logged user's task pull time.
 */
package im.yon.playtask.model;

import com.google.gson.annotations.SerializedName;

import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import rx.Observable;
import rx.functions.Func1;

@Data
@NoArgsConstructor
public class Task extends Table<Task> {
    /**
     * Stored in the type column as its int value, so 0, 1 and 2 must stay in step with the type
     * literals in getPinnedTasksNum's queries.
     */
    public enum TaskType {
        Daily(0),
        Weekly(1),
        Normal(2);

        private final int value;

        TaskType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    String title;
    int score;
    int type;
    int loop;
    int rank;
    boolean pinned;
    int bronze;
    @SerializedName("user_id")
    Long userSid;
    @SerializedName("group_id")
    Long groupSid;

    /**
     * The query runs inside flatMap, so it happens at subscription rather than at call time; it
     * emits non-deleted tasks of the given type ordered by rank, with no limit.
     */
    public static Observable<Task> getAllOfCurrentUser(final TaskType taskType) {
        return Observable.just(null).flatMap(new Func1<Object, Observable<Task>>() {
            @Override
            public Observable<Task> call(Object o) {
                List<Task> tasks = find(
                        Task.class,
                        "(user_sid = ? or user_sid is null) and type = ? and deleted = ?",
                        new String[]{
                                String.valueOf(UserUtil.getCurrentUser().getSid()),
                                String.valueOf(taskType.getValue()),
                                "0"
                        },
                        null,
                        "rank",
                        null
                );
                return Observable.from(tasks);
            }
        });
    }

    /**
     * Stores the enum's int value; rank, pinned, bronze and the sids keep their defaults.
     */
    public Task(String title, int score, TaskType type, int loop) {
        this.title = title;
        this.score = score;
        this.type = type.getValue();
        this.loop = loop;
    }

    /**
     * A loop of 0 is never done; otherwise it needs an exact match, e.g. a daily task with loop 3
     * and 3 uncancelled completions today is done, but 4 completions is not.
     */
    public boolean isDone() {
        return getLoop() != 0 && getLoop() == getCompletedTimes();
    }

    public void setDone(boolean done) {
        if (done) {
            // When not done, getHistory returns the period's latest canceled row, so that row is
            // revived instead of adding a new one.
            TaskHistory th = getHistory();
            if (th == null) {
                th = new TaskHistory(this);
            }
            // Clearing canceled and deleted makes a revived row count again in getCompletedTimes.
            th.canceled = false;
            th.deleted = false;
            th.completionTime = DateUtil.now();
            th.save();

            User user = UserUtil.getCurrentUser();
            user.setScore(user.getScore() + this.getScore());
            user.save();
        } else {
            undo();
        }
    }

    /**
     * Weekly tasks use this week's bounds and Daily tasks today's bounds; Normal or any other
     * value spans 0 to now, so every uncancelled completion ever made counts.
     */
    public int getCompletedTimes() {
        long begin = 0L;
        long end = DateUtil.now();
        if (type == TaskType.Weekly.getValue()) {
            begin = DateUtil.beginOfWeek();
            end = DateUtil.endOfWeek();
        } else if (type == TaskType.Daily.getValue()) {
            begin = DateUtil.beginOfDay();
            end = DateUtil.endOfDay();
        }
        // Bounds are inclusive and only uncancelled rows count; the long count is narrowed to int.
        return (int) TaskHistory.count(
                TaskHistory.class,
                "task = ? and completion_time >= ? and completion_time <= ? and canceled = 0",
                new String[]{
                        String.valueOf(getId()),
                        String.valueOf(begin),
                        String.valueOf(end)
                }
        );
    }

    /**
     * Returns the latest canceled row when not done and the latest uncancelled row when done;
     * either may be null.
     */
    public TaskHistory getHistory() {
        return !isDone() ? getLastHistory(true) : getLastHistory(false);
    }

    /**
     * Cancels only the newest uncancelled completion in the period and subtracts the score; with
     * no such row, neither the score nor any history changes.
     */
    public void undo() {
        TaskHistory th = getLastHistory(false);
        if(th != null) {
            User user = UserUtil.getCurrentUser();
            user.setScore(user.getScore() - this.getScore());
            user.save();
            th.canceled = true;
            th.save();
        }
    }

    /**
     * Uses the same period window as getCompletedTimes, filters on the canceled flag, and orders
     * newest first with limit 1.
     */
    public TaskHistory getLastHistory(boolean canceled) {
        long begin = 0L;
        long end = DateUtil.now();
        if (type == TaskType.Weekly.getValue()) {
            begin = DateUtil.beginOfWeek();
            end = DateUtil.endOfWeek();
        } else if (type == TaskType.Daily.getValue()) {
            begin = DateUtil.beginOfDay();
            end = DateUtil.endOfDay();
        }
        String whereClause = "task = ? and completion_time >= ? and completion_time <= ?";
        if (canceled) {
            whereClause += " and canceled = 1";
        } else {
            whereClause += " and canceled = 0";
        }
        List<TaskHistory> taskHistories = TaskHistory.find(
                TaskHistory.class,
                whereClause,
                new String[]{
                        String.valueOf(getId()),
                        String.valueOf(begin),
                        String.valueOf(end)
                },
                null,
                "completion_time desc",
                "1"
        );
        // An empty result yields null.
        return taskHistories.size() > 0 ? taskHistories.get(0) : null;
    }

    /**
     * Pinned daily and weekly tasks count only if not done when dt falls in the current day or
     * week, and count unconditionally otherwise; pinned normal tasks count only if not done,
     * whatever dt is.
     */
    public static int getPinnedTasksNum(DateTime dt) {
        int count = 0;
        // E.g. a dt of tomorrow makes this false, so every pinned daily task is counted even if it
        // was completed today.
        boolean onCurrentDay = DateUtil.beginOfDay(dt) == DateUtil.beginOfDay();
        // type = 0 is TaskType.Daily; the sid is the single query argument.
        List<Task> tasks1 = Task.find(
                Task.class,
                "(user_sid = ? or user_sid is null) and deleted =  0 and type = 0 and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid())
        );
        for (Task t : tasks1) {
            if (onCurrentDay) {
                if (!t.isDone()) {
                    ++count;
                }
            } else {
                ++count;
            }
        }

        // Same rule per week, for type = 1 (Weekly).
        boolean onCurrentWeek = DateUtil.beginOfWeek(dt) == DateUtil.beginOfWeek();
        List<Task> tasks2 = Task.find(
                Task.class,
                "(user_sid = ? or user_sid is null) and deleted = 0 and type = 1 and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid())
        );
        for (Task t : tasks2) {
            if (onCurrentWeek) {
                if (!t.isDone()) {
                    ++count;
                }
            } else {
                ++count;
            }
        }

        // type = 2 (Normal) ignores dt and counts only unfinished tasks.
        List<Task> tasks3 = Task.find(
                Task.class,
                "(user_sid = ? or user_sid is null) and deleted = 0 and type = 2 and pinned = 1",
                String.valueOf(UserUtil.getCurrentUser().getSid())
        );
        for (Task t : tasks3) {
            if (!t.isDone()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Creating stamps the sid, saves locally and sends every field. Updating sends only rank,
     * pinned, deleted and modified time under the server sid, so it relies on the task already
     * existing remotely.
     */
    @Override
    public Observable<Response<Table>> getPushObservable(boolean creating) {
        Observable observable;
        if (creating) {
            setUserSid(UserUtil.getCurrentUser().getSid());
            superSave();
            observable = API.task.createTask(
                    UserUtil.getLoggedUser().getSid(),
                    getTitle(), getScore(), getType(), getLoop(), getRank(),
                    getBronze(), isPinned(), isDeleted(), getModifiedTime(), getCreatedTime()
            );
        } else {
            observable = API.task.updateTask(
                    getSid(), getRank(), isPinned(), isDeleted(), getModifiedTime()
            );
        }
        return observable;
    }

    public static Observable<Table> getPushListObservable() {
        return Observable.just(null).flatMap(new Func1<Object, Observable<? extends Table>>() {
            @Override
            public Observable<? extends Table> call(Object o) {
                // Selects the logged user's or null-user tasks that were never synchronized or
                // were modified after their last synchronization.
                return Observable.from(Task.find(
                        Task.class,
                        "(user_sid = ? OR user_sid is null) AND (synchronized_time < modified_time OR synchronized_time is null)",
                        String.valueOf(UserUtil.getLoggedUser().getSid())
                ));
            }
        });
    }

    // Pulls pages of tasks until the server returns an empty page.
    public static Observable<List<Table>> getPullObservable() {
        // The pull time is read from this same object on every request, so the value written in
        // map decides where the next page starts.
        final User loggedUser = UserUtil.getLoggedUser();
        final Long userSid = loggedUser.getSid();
        // repeat() resubscribes without end, and concatMap runs one request at a time, so each
        // request sees the pull time saved from the previous page.
        return Observable.just(null)
                .repeat()
                .concatMap(new Func1<Object, Observable<? extends Response<List<Task>>>>() {
                    @Override
                    public Observable<? extends Response<List<Task>>> call(Object o) {
                        return API.task.getTasks(
                                userSid,
                                loggedUser.getTaskPullTime()
                        );
                    }
                })
                .takeUntil(new Func1<Response<List<Task>>, Boolean>() {
                    @Override
                    public Boolean call(Response<List<Task>> listResponse) {
                        // A failed response ends the stream with an error carrying its info; an
                        // empty page ends it normally, and takeUntil still emits that last page.
                        if (!listResponse.isSuccess()) {
                            throw new RuntimeException(listResponse.getInfo());
                        }
                        return listResponse.getData().size() == 0;
                    }
                })
                .map(new Func1<Response<List<Task>>, List<Table>>() {
                    @Override
                    public List<Table> call(Response<List<Task>> listResponse) {
                        List<? extends Table> tasks;
                        // The closing empty page maps to an empty list and leaves the pull time
                        // unchanged.
                        if (listResponse.getData().size() == 0) {
                            tasks = new ArrayList<>();
                        } else {
                            tasks = listResponse.getData();
                            // E.g. a page whose last task was modified at T makes the next request
                            // pull from T; saving right away lets a later failure resume from
                            // there.
                            loggedUser.setTaskPullTime(listResponse.getData().get(tasks.size() - 1).getModifiedTime());
                            loggedUser.save();
                        }
                        return (List<Table>) tasks;
                    }
                });
    }
}
