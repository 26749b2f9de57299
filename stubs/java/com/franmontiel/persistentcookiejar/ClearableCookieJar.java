// Small working replacement for PersistentCookieJar's ClearableCookieJar: a CookieJar that can be emptied.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    void clear();
}
