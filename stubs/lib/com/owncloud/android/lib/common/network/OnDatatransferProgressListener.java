// Stand-in for the ownCloud Android library's progress listener (not served here).
package com.owncloud.android.lib.common.network;

public interface OnDatatransferProgressListener {
    void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileAbsoluteName);
}
