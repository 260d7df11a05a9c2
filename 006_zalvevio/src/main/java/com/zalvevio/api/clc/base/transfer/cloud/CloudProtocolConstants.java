/*
 * Shared protocol name strings for cloud file urls.
 */
package com.zalvevio.api.clc.base.transfer.cloud;

public class CloudProtocolConstants {
    public static final String S3_PROTOCOL = "s3";
    public static final String BASESPACE_PROTOCOL = "basespace";

}
