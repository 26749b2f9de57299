/*
 * Builds one Retrofit instance in a static initializer and exposes a generated client for each
 * endpoint interface as a public static field. The initializer runs on first use of the class and
 * reads Application.getContext(), so the application's onCreate must already have run.
 */
package im.yon.playtask.api;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import im.yon.playtask.Application;
import im.yon.playtask.model.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class API {

    public static User user;
    public static Image image;
    public static Dungeon dungeon;
    public static Order order;
    public static Memorial memorial;
    public static Wallet wallet;
    public static Syncable syncable;

    private static Retrofit retrofit = null;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Cookies are cached in memory and persisted to SharedPreferences, so server sessions
        // survive app restarts.
        ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(Application.getContext()));

        builder.connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .cookieJar(cookieJar);

        OkHttpClient okHttpClient = builder.build();

        // The system property playtask.api_root, when set, overrides Config.API_ROOT. Retrofit 2
        // rejects a base URL whose path does not end in a slash. LOWER_CASE_WITH_UNDERSCORES maps
        // a Java field such as originalTime to the JSON key original_time in both directions.
        retrofit = new Retrofit
                .Builder()
                .baseUrl(System.getProperty("playtask.api_root", Config.API_ROOT))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .addSerializationExclusionStrategy(new MyExclusionStrategy())
                        .addDeserializationExclusionStrategy(new MyExclusionStrategy())
                        .create())
                ).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        // Each create call yields a proxy whose methods perform their request only when the
        // returned Observable is subscribed, through the RxJava call adapter.
        user = retrofit.create(User.class);
        image = retrofit.create(Image.class);
        dungeon = retrofit.create(Dungeon.class);
        order = retrofit.create(Order.class);
        memorial = retrofit.create(Memorial.class);
        wallet = retrofit.create(Wallet.class);
        syncable = retrofit.create(Syncable.class);
    }
}
