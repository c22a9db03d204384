/*
 * Subclasses implement onSuccess and may override onApiError for non-2xx codes. Transport failures
 * are only logged unless onFailure is overridden. The context is kept for subclasses to use.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.http;

import android.content.Context;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for screens: a 2xx response goes to onSuccess with its body, any other
 * response to onApiError.
 */
public abstract class MainThreadCallback<T> implements Callback<T> {
    private static final String TAG = "MainThreadCallback";
    protected final Context context;

    public MainThreadCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(T body);

    public void onApiError() {
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            // The body can be null even on a 2xx response, for example a 204.
            onSuccess(response.body());
        } else {
            Log.w(TAG, "HTTP " + response.code());
            onApiError();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.w(TAG, "request failed", t);
    }
}
