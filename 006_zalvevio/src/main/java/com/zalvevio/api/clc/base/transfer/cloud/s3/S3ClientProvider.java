package com.zalvevio.api.clc.base.transfer.cloud.s3;

import com.amazonaws.services.s3.AmazonS3;

/**
 * For supplying a client capable of S3 operations for a given bucket and optionally defined
 */
public interface S3ClientProvider {

  /**
   * @return return s3 client capable of operating on bucket
   */
  AmazonS3 getClientForBucket(String bucket);

  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes (16 MiB). This applies to every bucket unless a provider
   * overrides getMultipartUploadThreshold.
   */
  long DEFAULT_MULTIPART_UPLOAD_THRESHOLD = 16 * 1024 * 1024;

  /**
   * When overridden the value should represent minimum number of bytes required for multi part upload to be used
   * @param bucket name of bucket
   * @return value of multi part upload threshold in bytes
   */
  default long getMultipartUploadThreshold(String bucket) {
    return DEFAULT_MULTIPART_UPLOAD_THRESHOLD;
  }

}
