/*
 * Syncs one kind of local Table row with a server collection named by name, with per-type hooks
 * from a SyncHandler. push() sends each of the current user's rows changed since their last sync,
 * one after another, and writes the returned server id and a sync time back locally. pull() keeps
 * reading pages changed since the handler's last sync time, stopping at the first empty page. Each
 * page is saved over matching local rows, and then the stored sync time advances. Both return an
 * empty stream when no user is logged in.
 */
package im.yon.playtask.model.task;

import android.support.annotation.Nullable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import im.yon.playtask.api.API;
import im.yon.playtask.api.MyExclusionStrategy;
import im.yon.playtask.api.Response;
import im.yon.playtask.model.Table;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class SyncHelper<T extends Table> {
    /**
     * One shared Gson maps camelCase fields to snake_case keys and applies the same exclusion
     * rules both ways, so sent and received JSON match.
     */
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)//字段解析标准
            .addSerializationExclusionStrategy(new MyExclusionStrategy())//序列化的标准选择
            .addDeserializationExclusionStrategy(new MyExclusionStrategy())//反序列化的标准选择
            .create();

    String name;
    Class<T> type;
    SyncHandler<T> handler;

    public SyncHelper(Class<T> type,String name, SyncHandler<T> handler) {
        this.handler = handler;
        this.name = name;
        this.type = type;
    }

    public Observable<Table> push() {
        if(UserUtil.getLoggedUser() == null){
            return Observable.empty();
        }else {
            // Deferred, so the rows are read when this step runs: a history pushed after its
            // task then sees the task's server id.
            return Observable.defer(() -> {
                //查询云端数据未更新的对象
                List<T> tables = Table.find(
                    type,
                    "(user_sid = ? OR user_sid is null) AND (synchronized_time < modified_time OR synchronized_time is null)",
                    String.valueOf(UserUtil.getCurrentUser().getSid())
                );
                // concatMap sends the rows one at a time in query order, each waiting for the
                // previous reply.
                return Observable.from(tables).concatMap(this::push);
            });
        }
    }

    public Observable<T> push(T t) {
        //发送数据至云端
        Map<String, Object> fields = gson.fromJson(gson.toJson(t), new TypeToken<Map<String, Object>>(){}.getType());
        fields = handler.pushInterceptor(t,fields);
        // A null from the interceptor skips this row: no request is made and the local row is
        // untouched.
        if(fields==null){
            return Observable.empty();
        }

        Observable<Response<Object>> observable;
        // No server id means the row was never created remotely; each request retries up to three
        // times on error.
        if(t.getSid()==null) {
            observable = API.syncable.create(handler.getCreateUrl(t,name),fields).retry(3);
        }else {
            observable = API.syncable.update(name, t.getSid(),fields).retry(3);
        }//保存云端id
        return observable.map(response -> {
            T serverCopy = gson.fromJson(gson.toJson(response.getData()),type);
            t.setSid(serverCopy.getSid());
            t.setSynchronizedTime(DateUtil.now());
            // Storing the sid on disk makes later pushes of this row updates rather than creates.
            t.superSave();//需要保存此更新
            return serverCopy;
        });
    }

    /**
     * Each repeat issues a read from the handler's current sync time; because that time advances
     * after every saved page, the next read gets the following page.
     */
    public Observable<Table> pull() {
        if(UserUtil.getLoggedUser() == null){
            return Observable.empty();
        }else {
            //从云端获取数据
            return Observable.just(null)
                    .repeat()
                    .concatMap(o -> API.syncable.read(name, UserUtil.getCurrentUser().getSid(), handler.getLastSyncTime()))
                    .takeWhile(response -> {
                        if (!response.isSuccess()) {
                            // A failed response aborts the whole pull, with the server's info as
                            // the error message.
                            throw new RuntimeException(response.getInfo());
                        }
                        return response.getData().size() > 0;
                    })//更新至本地
                    .flatMap(response -> {
                        List<Object> objects = response.getData();
                        List<T> results = new ArrayList<>();
                        for (Object object : objects) {
                            T table = gson.fromJson(gson.toJson(object), type);
                            // The matching local row lets the interceptor reuse its id, so saving
                            // overwrites it instead of inserting a duplicate.
                            T local = Table.getBySid(type, table.getSid());
                            handler.pullInterceptor(table, local);
                            table.superSave();
                            results.add(table);
                        }//更新同步时间
                        // The last row's modified time becomes the next lower bound; takeWhile has
                        // already ruled out an empty page here.
                        handler.updateSyncTime(results.get(objects.size() - 1).getModifiedTime());
                        return Observable.from(results);
                    });
        }
    }

    public static abstract class SyncHandler<T extends Table> {
        public abstract long getLastSyncTime();
        public abstract void updateSyncTime(long syncTime);

        /**
         * Default create path nests the collection under the user, e.g. user sid 7 and name tags
         * give users/7/tags.
         */
        public String getCreateUrl(T t,String name){
            return String.format("users/%d/%s", UserUtil.getCurrentUser().getSid(), name);
        }

        /**
         * Default merge copies the local id onto the server copy and stamps it as synced now.
         */
        public void pullInterceptor(T self, @Nullable T local){
            if (local != null) {
                self.setId(local.getId());
            }
            self.setSynchronizedTime(DateUtil.now());
        }

        public @Nullable Map<String, Object> pushInterceptor(T self, Map<String, Object> map){
            return map;
        }
    }
}
