/*
 * Builds one shared OkHttpClient when the class loads, with a 20-second connect timeout and OkHttp
 * defaults for all other settings.
 */
package app.call;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(20L, unit);
        client = new OkHttpClient(builder);
    }
}
