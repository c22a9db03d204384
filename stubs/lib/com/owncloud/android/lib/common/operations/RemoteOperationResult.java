// Stand-in for the ownCloud Android library's operation result (not served here): the app reads whether it succeeded.
package com.owncloud.android.lib.common.operations;

public class RemoteOperationResult<T> {
    private final boolean success;

    public RemoteOperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
