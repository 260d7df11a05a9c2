/*
 * Validates an S3 location in two stages: a local length check of the access key ID and secret
 * key, then a call to list buckets and a lookup of AWS Batch job queues. Results are applied to
 * the location inside Edt.execute, with buckets set before the VALID state because setS3State
 * requires them. validate runs the AWS stage on a new thread and returns at once. validateNow runs
 * that stage on the caller's thread and then waits for the EDT.
 */
package com.zalvevio.baseimplementation.cloud.storage.configuration;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.batch.AWSBatch;
import com.amazonaws.services.batch.AWSBatchClientBuilder;
import com.amazonaws.services.batch.model.DescribeJobQueuesRequest;
import com.amazonaws.services.batch.model.JobQueueDetail;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.cloud.aws.S3ClientFactory;
import com.zalvevio.baseimplementation.cloud.storage.configuration.CloudDataLocationImpl.LocationState;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class S3LocationValidator {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, S3LocationValidator.class);

	/**
	 * These are minimum lengths only; longer keys pass the local check.
	 */
	private static final int ACCESS_KEY_ID_SIZE = 20;
	private static final int SECRET_KEY_SIZE = 40;

	public static void validate(S3LocationImpl s3Location) {
		String basicError = validateAwsCredentialsBasic(s3Location);

		if (basicError == null) {
			// AWS communication from a background thread
			Thread validateThread = new Thread(() -> validateAwsAccess(s3Location), "S3 validation");
			validateThread.start();
		} else {
			// No network call is made when the keys are too short.
			Edt.execute(() -> s3Location.setS3State(LocationState.NOT_VALID, basicError));
		}
	}

	/**
	 * Validate both on this and the EDT. 
	 * After this method returns, all listeners have handled the location being validated 
	 */
	public static void validateNow(S3LocationImpl s3Location) {
		String basicError = validateAwsCredentialsBasic(s3Location);

		if (basicError == null) {
			validateAwsAccess(s3Location);
		} else {
			Edt.execute(() -> s3Location.setS3State(LocationState.NOT_VALID, basicError));
		}

		// invokeAndWait throws when called on the EDT itself, so the wait is skipped there.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Wait for dispatch of validateAwsAccess handling
			try {
				// The empty task runs after tasks already in the EDT queue, so its return means
				// the state updates queued above have been handled.
				SwingUtilities.invokeAndWait(() -> {
					// Intentionally empty
				});
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e);
			} catch (InterruptedException e) {
				// On interruption the flag is restored and the method returns without waiting.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static String validateAwsCredentialsBasic(S3LocationImpl s3Location) {
		String awsAccessKeyId = s3Location.getAwsAccessKeyId();
		String awsSecretKey = s3Location.getAwsSecretKey();

		// Example: a 16-character key ID gives "Missing 4 characters."; a null one counts as
		// length 0 and gives 20. The secret key is checked only when the key ID passes.
		if (awsAccessKeyId == null || awsAccessKeyId.length() < ACCESS_KEY_ID_SIZE) {
			return "AWS Access Key ID invalid." +
					"\nIncomplete AWS Access Key ID. Missing " + (ACCESS_KEY_ID_SIZE - (awsAccessKeyId == null ? 0 : awsAccessKeyId.length())) + " characters.";
		} else if (awsSecretKey == null || awsSecretKey.length() < SECRET_KEY_SIZE) {
			return "AWS Secret Access Key invalid." +
					"\nIncomplete AWS Secret Access Key. Missing " + (SECRET_KEY_SIZE - (awsSecretKey == null ? 0 : awsSecretKey.length())) + " characters.";
		} else {
			// Basic validation passed, continue with AWS specific validation
			return null;
		}
	}

	private static void validateAwsAccess(S3LocationImpl s3Location) {
		try {
			AmazonS3 s3Client = s3Location.getS3Client();			
			List<Bucket> buckets = s3Client.listBuckets();

			Set<String> bucketNames = buckets.stream()
					.map(Bucket::getName)
					.collect(Collectors.toSet());

			// Zero job queues, or any SDK error inside getBatchQueues, turns batch off without
			// failing validation.
			boolean batchEnabled = getBatchQueues(s3Location).size() > 0;

			Edt.execute(() -> {
				// Set first because setS3State rejects VALID while buckets are null.
				s3Location.setBuckets(bucketNames);
				s3Location.setBatchEnabled(batchEnabled);
				s3Location.setS3State(LocationState.VALID, null);
			});
		} catch (AmazonServiceException e) {
			Edt.execute(() -> {
				s3Location.setBatchEnabled(false);
				s3Location.setS3State(LocationState.NOT_VALID, e.getErrorMessage());
			});
		} catch (SdkClientException e) {
			Edt.execute(() -> {
				s3Location.setBatchEnabled(false);
				s3Location.setS3State(LocationState.NOT_VALID, e.getMessage());
			});
			LOGGER.warn("Error validating AWS credentials", e);
		} catch (RuntimeException e) {
			Edt.execute(() -> {
				s3Location.setBatchEnabled(false);
				s3Location.setS3State(LocationState.NOT_VALID, "Error validating AWS credentials");
			});
			LOGGER.error("Error validating AWS credentials", e);
		}
	}

	private static List<JobQueueDetail> getBatchQueues(S3LocationImpl s3Location) {
		try {
			// A new Batch client is built on each call from the location's region and keys; unlike
			// the S3 client, it does not use the endpoint.
			AWSBatch batchClient = AWSBatchClientBuilder.standard()
					.withRegion(s3Location.getAwsRegion())
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(s3Location.getAwsAccessKeyId(), s3Location.getAwsSecretKey())))
					.withClientConfiguration(S3ClientFactory.createClientConfiguration())
					.build();

			return batchClient.describeJobQueues(new DescribeJobQueuesRequest()).getJobQueues();
		} catch (SdkBaseException e) {
			return List.of();
		}
	}

}
