// Stand-in for the ownCloud Android library's operation result (not served here): the app reads nothing from it.
package com.owncloud.android.lib.common.operations;

public class RemoteOperationResult<T> {
}
