// Stand-in for the ownCloud Android library's upload (not served here): one WebDAV PUT of the
// local file to <webdav root>/<remote path>, with basic authentication.
package com.owncloud.android.lib.resources.files;

import android.util.Base64;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UploadRemoteFileOperation {
    private final String localPath;
    private final String remotePath;
    private final String mimeType;
    private final String lastModified;
    private final List<OnDatatransferProgressListener> listeners = new ArrayList<>();

    /**
     * The required ETag is ignored in this stub; the real library sends it as an If-Match header,
     * so an upload over a changed remote file fails.
     */
    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String requiredEtag, String lastModified) {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        listeners.add(listener);
    }

    public RemoteOperationResult<Object> execute(OwnCloudClient client) {
        File file = new File(localPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(client.getWebdavUri() + "/" + remotePath).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", mimeType);
            connection.setRequestProperty("X-OC-Mtime", lastModified);
            if (client.getCredentials() != null) {
                String token = client.getCredentials().getUsername() + ":" + client.getCredentials().getAuthToken();
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    sent += read;
                    for (OnDatatransferProgressListener listener : listeners) {
                        listener.onTransferProgress(read, sent, file.length(), localPath);
                    }
                }
            }
            int status = connection.getResponseCode(); // waits for the server's answer
            // Any 2xx status counts as success. Unlike the real library's result, this result
            // carries only the success flag, with no result code.
            return new RemoteOperationResult<>(status >= 200 && status < 300);
        } catch (Exception e) {
            // Any failure, from a missing file to a refused connection, gives a plain failed
            // result and drops the exception.
            return new RemoteOperationResult<>(false);
        }
    }
}
