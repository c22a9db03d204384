/*
 * Adds a UserID header to each outgoing OkHttp request when the shared QRBox instance holds a user
 * with a non-empty ID. Otherwise the request goes on unchanged. The ID is read again on every
 * call, so a change of user applies to the next request.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.http;

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        // A null user and an empty or null ID are both skipped, so the header is never sent blank.
        if (QRBox.getInstance().getUser() != null && StringUtils.isNotEmpty(QRBox.getInstance().getUser().getUSERID())) {
            request.header("UserID", QRBox.getInstance().getUser().getUSERID());
        }
        return chain.proceed(request.build());
    }
}
