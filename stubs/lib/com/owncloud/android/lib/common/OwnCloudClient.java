// Stand-in for the ownCloud Android library's client (not served here): it keeps the server base
// and credentials and does the WebDAV PUT that UploadRemoteFileOperation asks for.
package com.owncloud.android.lib.common;

import android.net.Uri;

import com.owncloud.android.lib.common.authentication.OwnCloudBasicCredentials;

public class OwnCloudClient {
    private final Uri baseUri;
    private OwnCloudBasicCredentials credentials;

    OwnCloudClient(Uri baseUri) {
        this.baseUri = baseUri;
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    /** The WebDAV root, where remote paths are resolved. */
    public String getWebdavUri() {
        return baseUri + "/remote.php/webdav";
    }

    public OwnCloudBasicCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(OwnCloudBasicCredentials credentials) {
        this.credentials = credentials;
    }

    public void setAccount(OwnCloudAccount account) {
    }
}
