package com.zalvevio.api.clc.download;

/**
 * <p>An enumeration of different download status results. The outcomes that start with
 * the letters FTP aim on FTP downloads and the outcomes that start with the
 * letters HTTP aim on HTTP downloads.</p>
 *
 * @see FileSource
 */
public enum DownloadStatus {

    /**
     * FTP_ and HTTP_ values name the protocol step where an attempt ended. FILE_ and STREAM_
     * values are not tied to a protocol.
     */
    FTP_CONNECT,
    FTP_LOGIN,

    FTP_SET_TYPE,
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

    STREAM_TRUNCATED,
    STREAM_INVALID_MD5,

    USER_ABORTED,
    SUCCESS,
    SUCCESS_AFTER_RETRY

}
