// Stand-in for Umeng push: no push service here; enable() reports a device token made on this
// device (kept in SharedPreferences, so it stays the same across starts).
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void enable(IUmengRegisterCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String token = preferences.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device_token", token).apply();
        }
        callback.onRegistered(token);
    }

    public void onAppStart() {
    }
}
