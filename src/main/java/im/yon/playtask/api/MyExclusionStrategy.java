package im.yon.playtask.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.orm.SugarRecord;

/**
 * Leaves out Sugar's own local id, so that Table.sid alone is sent and read as "id". Fields marked
 * with Sugar's @Ignore are not stored locally but still travel in JSON, so they are kept.
 */
public class MyExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == SugarRecord.class && "id".equals(f.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
