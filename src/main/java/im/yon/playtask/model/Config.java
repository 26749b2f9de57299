/*
 * Central app constants: API base path, WeChat app id, load threshold and session cookie key, with
 * string keys for broadcasts grouped in the nested Broadcast class.
 */
package im.yon.playtask.model;

public class Config {
    /**
     * The root ends with a slash, so relative endpoint paths can be appended directly.
     */
    public static final String API_ROOT = "https://api.service.example/playtask/v1/";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    public static final int LOAD_THRESHOLD = 20;
    public static final String SESSION_COOKIE_KEY = "session";

    public static class Broadcast {
        public static final String WECHAT_CODE = "wechat_code";
        public static final String USER_BADGE = "user_badge";
        public static final String USER_SCORE = "user_score";
        public static final String SYNC_STATUS = "sync_status";
        public static final String END_EDITING = "end_editing";
    }
}
