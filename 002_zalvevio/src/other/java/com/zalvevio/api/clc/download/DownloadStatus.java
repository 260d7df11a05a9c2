/*
 * Outcome codes for a download: FTP and HTTP stages, local file problems, user abort, and success
 * with or without a retry.
 */
package com.zalvevio.api.clc.download;

public enum DownloadStatus {

    FTP_CONNECT,
    FTP_LOGIN,
    FTP_SET_COMPRESSION,
    FTP_CHANGE_DIRECTORY,
    FTP_LIST_DIRECTORY,
    FTP_LIST_DIRECTORY_MAX_TRY,
    FTP_TRANSFER,
    FTP_FILE_NOT_FOUND,
    HTTP_GET_URL,
    HTTP_LOCAL_FILE,
    HTTP_OPEN_STREAM,
    HTTP_NEW_CHANNEL,
    HTTP_TRANSFER,
    FILE_NOT_FOUND,
    FILE_NOT_READABLE,
    USER_ABORTED,
    SUCCESS,
    SUCCESS_AFTER_RETRY
}
