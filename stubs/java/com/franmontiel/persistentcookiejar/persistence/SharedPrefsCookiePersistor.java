// Small working replacement for PersistentCookieJar's SharedPrefsCookiePersistor: each cookie is
// kept in SharedPreferences as the url it came from and its Set-Cookie text.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            // Each value is read as a url, a newline and the Set-Cookie text that saveAll writes,
            // not as the library's encoded cookie; a value with no newline, or one rejected by the
            // url parser or Cookie.parse, is skipped.
            String[] parts = String.valueOf(value).split("\n", 2);
            HttpUrl url = parts.length == 2 ? HttpUrl.parse(parts[0]) : null;
            Cookie cookie = url == null ? null : Cookie.parse(url, parts[1]);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            String url = (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path();
            editor.putString(key(cookie), url + "\n" + cookie.toString());
        }
        editor.commit();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.commit();
    }

    @Override
    public void clear() {
        preferences.edit().clear().commit();
    }
}
