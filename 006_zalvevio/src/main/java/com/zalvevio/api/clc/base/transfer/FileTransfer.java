/*
 * Describes one transfer between a local file and a cloud URL, reporting its direction, lifecycle
 * status, description and how much has been transferred.
 */
package com.zalvevio.api.clc.base.transfer;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;

public interface FileTransfer {
    enum Direction {
        UPLOAD,
        DOWNLOAD
    }
    enum Status {
        NOT_STARTED, IN_TRANSFER, DONE, ABORTED, FAILED;
    }

    String getDescription();

    Status getStatus();

    Direction getDirection();

    File getLocalFile();

    ClcCloudFileUrl getClcCloudFileUrl();

    double getPercentTransferred();
}
