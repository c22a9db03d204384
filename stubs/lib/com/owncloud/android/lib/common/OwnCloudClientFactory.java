// Stand-in for the ownCloud Android library's client factory (not served here).
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {
    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        return new OwnCloudClient(uri);
    }
}
