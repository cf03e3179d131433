/* STAND-IN for the licence client's listener (see PmqRemoteApiHelper). */
package com.pmqsoftware.remoteapi;

public interface PmqRemoteApiListener {
    void onLicenseValidationSuccess();
}
