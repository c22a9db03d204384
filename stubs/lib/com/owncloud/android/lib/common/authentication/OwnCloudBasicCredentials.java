// Stand-in for the ownCloud Android library's basic credentials (not served here).
package com.owncloud.android.lib.common.authentication;

public class OwnCloudBasicCredentials {
    private final String username;
    private final String password;

    public OwnCloudBasicCredentials(String username, String password) {
        this(username, password, false);
    }

    /**
     * The preemptive flag is ignored in this stub; the real class keeps it for preemptive
     * authentication.
     */
    public OwnCloudBasicCredentials(String username, String password, boolean preemptive) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthToken() {
        return password;
    }
}
