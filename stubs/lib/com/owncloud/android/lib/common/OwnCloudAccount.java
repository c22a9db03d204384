// Stand-in for the ownCloud Android library's account (not served here): the app only hands it to the client.
package com.owncloud.android.lib.common;

import android.net.Uri;

import com.owncloud.android.lib.common.authentication.OwnCloudBasicCredentials;

public class OwnCloudAccount {
    public OwnCloudAccount(Uri baseUri, OwnCloudBasicCredentials credentials) {
    }
}
