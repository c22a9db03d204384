// Stand-in for the ownCloud Android library's account (not served here).
package com.owncloud.android.lib.common;

import android.net.Uri;

import com.owncloud.android.lib.common.authentication.OwnCloudBasicCredentials;

public class OwnCloudAccount {
    private final Uri baseUri;
    private final OwnCloudBasicCredentials credentials;

    public OwnCloudAccount(Uri baseUri, OwnCloudBasicCredentials credentials) {
        this.baseUri = baseUri;
        this.credentials = credentials;
    }
}
