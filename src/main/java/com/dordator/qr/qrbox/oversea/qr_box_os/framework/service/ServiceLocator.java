/*
 * Holds process-wide shared services in a map keyed by class; init creates them and getService
 * fetches them. init builds them in dependency order: Gson first, then the OkHttp client, then the
 * Retrofit-backed ApiClient that uses both, then an Otto event bus and an ownCloud client.
 * getService returns null for any class requested before init or never registered.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.service;

import android.content.Context;
import android.net.Uri;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.RequestInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.owncloud.android.lib.common.OwnCloudAccount;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.authentication.OwnCloudBasicCredentials;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceLocator {
    private static ServiceLocator instance;
    private Map<Class<?>, Object> locator = new HashMap<>();

    private ServiceLocator() {

    }

    /**
     * Creates the single instance lazily on first call, and every caller then shares that same
     * map.
     */
    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public <S> S getService(Class<S> clazz) {
        return (S) locator.get(clazz);
    }

    /**
     * Order matters, because createApiClient reads OkHttpClient from the map and createRetrofit
     * reads Gson from it, so putting either after its use would hand null to Retrofit. Calling
     * init again replaces every entry with new instances.
     */
    public void init(Context baseContext) {
        locator.put(Gson.class, createGson());
        locator.put(OkHttpClient.class, okHttpClient());
        locator.put(ApiClient.class, createApiClient(baseContext, getService(OkHttpClient.class)));
        locator.put(Bus.class, createBus());
        locator.put(OwnCloudClient.class, createOwnCloudClient(baseContext));
    }

    private Bus createBus() {
        // ThreadEnforcer.ANY lets subscribers register and events be posted from any thread, not
        // only the main thread.
        return new Bus(ThreadEnforcer.ANY);
    }

    private Gson createGson() {
        return new GsonBuilder().create();
    }

    private ApiClient createApiClient(Context context, OkHttpClient okHttpClient) {
        Retrofit retrofit = createRetrofit(context, okHttpClient);
        return retrofit.create(ApiClient.class);
    }

    private Retrofit createRetrofit(Context context, OkHttpClient client) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // The base URL comes from the string resource baseUrl, and Retrofit requires it to end
        // with a slash.
        builder.baseUrl(context.getString(R.string.baseUrl));
        // Uses the same Gson held in the map, so API responses and SimplePreference objects share
        // one serializer.
        builder.addConverterFactory(GsonConverterFactory.create(getService(Gson.class)));
        builder.client(client);
        return builder.build();
    }

    private OkHttpClient okHttpClient() {
        return createOkHttp().build();
    }

    private OkHttpClient.Builder createOkHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A response may stall up to 60 seconds between reads, while sending a request body is
        // allowed up to 10 minutes.
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.MINUTES);
        // Every request made through this client, and so every ApiClient call, passes through
        // RequestInterceptor.
        builder.addInterceptor(new RequestInterceptor());
        return builder;
    }

    private OwnCloudClient createOwnCloudClient(Context context) {
        // The server address comes from the string resource ownCloudUrl.
        Uri serverBaseUrl = Uri.parse(context.getString(R.string.ownCloudUrl));
        OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(
                serverBaseUrl, context, true);
        // Both the client and its account get QROwnCloudBasicCredentials, whose getUsername
        // reports a fixed id instead of the user name passed in.
        client.setCredentials(new QROwnCloudBasicCredentials("YOUR_USERNAME", "YOUR_PASSWORD"));
        client.setAccount(new OwnCloudAccount(serverBaseUrl,
                new QROwnCloudBasicCredentials("YOUR_USERNAME", "YOUR_PASSWORD")));

        return client;
    }

    // Credentials that always report a fixed user id as the user name
    private class QROwnCloudBasicCredentials extends OwnCloudBasicCredentials {

        public QROwnCloudBasicCredentials(String userName, String password) {
            super(userName, password);
        }

        public QROwnCloudBasicCredentials(String userName, String password, boolean stateEnabled) {
            super(userName, password, stateEnabled);
        }

        @Override
        public String getUsername() {
            return "YOUR_USER_ID";
        }
    }
}
