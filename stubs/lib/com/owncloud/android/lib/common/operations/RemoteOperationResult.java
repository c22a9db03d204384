// Stand-in for the ownCloud Android library's operation result (not served here).
package com.owncloud.android.lib.common.operations;

public class RemoteOperationResult<T> {
    private final int httpCode;
    private final Exception exception;

    public RemoteOperationResult(int httpCode, Exception exception) {
        this.httpCode = httpCode;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null && httpCode >= 200 && httpCode < 300;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
