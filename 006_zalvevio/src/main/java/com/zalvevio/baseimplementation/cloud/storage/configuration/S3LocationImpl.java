/*
 * S3 storage location holding AWS credentials, region, partition, an optional endpoint and an S3
 * client built from them at construction. A validator fills in the bucket names, error message and
 * batch flag, then sets the state. setS3State refuses VALID until setBuckets has stored a non-null
 * set, so buckets must be set first. getSettingsObject and the map constructor round-trip the
 * configuration, with the secret key encrypted on write and decrypted on read.
 */
package com.zalvevio.baseimplementation.cloud.storage.configuration;

import com.amazonaws.services.s3.AmazonS3;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.clc.cloud.aws.S3ClientFactory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws.AwsPartition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class S3LocationImpl extends CloudDataLocationImpl {
	private static final String AWS_ENCRYPTED_SECRET_KEY = "AWS_ENCRYPTED_SECRET_KEY";
	private static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
	private static final String AWS_REGION_KEY_ID = "AWS_REGION_KEY_ID";
	private static final String AWS_PARTITION = "AWS_PARTITION";
	private static final String AWS_BATCH_ENABLED = "AWS_BATCH_ENABLED";
	private static final String S3_ENDPOINT = "S3_ENDPOINT";

	private final String awsAccessKeyId;
	private final String awsSecretKey;
	private final String awsRegion;
	private final Optional<String> endpoint;
	private final AwsPartition partition;
	private final AmazonS3 s3Client;
	private volatile boolean batchEnabled;
	/**
	 * Null until setBuckets is called; read through getBuckets only once the location is VALID.
	 */
	private volatile Set<String> buckets;
	private volatile String awsErrorMessage;

	// Unvalidated instance with empty credentials
	public S3LocationImpl(String name) {
		this(name, "", "", "", "", AwsPartition.AWS_STANDARD, false, Optional.empty());
	}

	// Uses the supplied S3 client instead of building one from credentials
	public S3LocationImpl(String name, AmazonS3 s3Client) {
		super(name, "");

		this.awsAccessKeyId = "";
		this.awsSecretKey = "";
		this.awsRegion = "";
		this.partition = AwsPartition.AWS_STANDARD;
		this.batchEnabled = false;
		this.endpoint = Optional.empty();

		this.s3Client = s3Client;
	}

	public S3LocationImpl(String name, String description, String awsAccessKeyId, String awsSecretKey, String awsRegion, AwsPartition partition,
			boolean batchEnabled, Optional<String> endpoint) {
		super(name, description);

		this.awsAccessKeyId = awsAccessKeyId;
		this.awsSecretKey = awsSecretKey;
		this.awsRegion = awsRegion;
		this.partition = partition;
		this.batchEnabled = batchEnabled;
		this.endpoint = endpoint;

		// The client is built once here; its credentials, region and endpoint cannot change
		// afterwards because those fields are final.
		this.s3Client = S3ClientFactory.buildS3Client(awsAccessKeyId, awsSecretKey, awsRegion, endpoint);
	}

	public S3LocationImpl(Map<String, String> settingsObject) {
		super(settingsObject);

		this.awsAccessKeyId = settingsObject.get(AWS_ACCESS_KEY_ID);

		String encryptedSecretKey = settingsObject.get(AWS_ENCRYPTED_SECRET_KEY);
		this.awsSecretKey = EncryptionUtils.decrypt(encryptedSecretKey);
		this.awsRegion = settingsObject.get(AWS_REGION_KEY_ID);

		String awsPartition = settingsObject.get(AWS_PARTITION);
		// An absent or unrecognised partition name falls back to AWS_STANDARD.
		this.partition = AwsPartition.fromName(awsPartition).orElse(AwsPartition.AWS_STANDARD);
		// Boolean.valueOf gives true only for "true" in any letter case; a missing key or any
		// other text gives false.
		this.batchEnabled = Boolean.valueOf(settingsObject.get(AWS_BATCH_ENABLED));
		// An absent S3_ENDPOINT becomes an empty Optional, matching addLocationSettings, which
		// writes the key only when present.
		this.endpoint = Optional.ofNullable(settingsObject.get(S3_ENDPOINT));

		this.s3Client = S3ClientFactory.buildS3Client(awsAccessKeyId, awsSecretKey, awsRegion, endpoint);
	}

	public S3LocationImpl(S3LocationImpl other) {
		this(other, other.getName(), other.getDescription());
	}

	/**
	 * Shares the other instance's client and bucket set by reference but starts with an empty
	 * listener list, so the setState call below notifies no one.
	 */
	public S3LocationImpl(S3LocationImpl other, String name, String description) {
		super(name, description);

		this.awsAccessKeyId = other.awsAccessKeyId;
		this.awsSecretKey = other.awsSecretKey;
		this.awsRegion = other.awsRegion;
		this.partition = other.partition;
		this.batchEnabled = other.batchEnabled;
		this.endpoint = other.endpoint;

		this.s3Client = other.s3Client;
		this.buckets = other.buckets;
		this.awsErrorMessage = other.awsErrorMessage;

		// setState calls Edt.assertOn, so copying follows the same thread rule as any other state
		// change.
		setState(other.getState());
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public String getAwsSecretKey() {
		return awsSecretKey;
	}

	public String getAwsRegion() {
		return awsRegion;
	}

	public AwsPartition getPartition() {
		return partition;
	}

	public AmazonS3 getS3Client() {
		return s3Client;
	}

	public boolean isBatchEnabled() {
		return batchEnabled;
	}

	public void setBatchEnabled(boolean batchEnabled) {
		this.batchEnabled = batchEnabled;
	}

	public synchronized Collection<String> getBuckets() {
		if (!isValid()) {
			throw new IllegalStateException("Must only be called for valid locations");
		}

		// Returns a read-only view over the stored set, not a copy.
		return Collections.unmodifiableCollection(buckets);
	}

	public synchronized String getAwsErrorMessage() {
		return awsErrorMessage;
	}

	public synchronized void setBuckets(Set<String> buckets) {
		// Objects.equals compares set contents, so passing an equal set, or null twice, changes
		// nothing.
		if (!Objects.equals(this.buckets, buckets)) {
			this.buckets = buckets;

			// Listeners hear a bucket change only while VALID; before that, the later change to
			// VALID is what reports it. Example: VALID with {a}, then {a, b} fires once, and {a,
			// b} again fires nothing.
			if (getState() == LocationState.VALID && buckets != null) {
				fireStateChanged();
			}
		}
	}

	public synchronized void setS3State(LocationState state, String errorMessage) {
		// Stored before the check below, so a rejected VALID call still replaces the message.
		awsErrorMessage = errorMessage;

		if (state == LocationState.VALID && buckets == null) {
			throw new IllegalStateException("Buckets must be set before the location is set to be valid");
		}

		super.setState(state);
	}

	@Override
	public String getLocationTypeDescription() {
		return "AWS Account";
	}

	@Override
	protected String getLocationTypeIdentifier() {
		return S3_IDENTIFIER;
	}

	public Optional<String> getEndpoint() {
		return endpoint;
	}

	@Override
	protected void addLocationSettings(Map<String, String> settingsObject) {
		// Only the encrypted secret goes into the map; the map constructor decrypts it with
		// EncryptionUtils.decrypt.
		String encryptedSecret = EncryptionUtils.encrypt(getAwsSecretKey());

		settingsObject.put(AWS_ACCESS_KEY_ID, getAwsAccessKeyId());
		settingsObject.put(AWS_ENCRYPTED_SECRET_KEY, encryptedSecret);
		settingsObject.put(AWS_REGION_KEY_ID, getAwsRegion());
		settingsObject.put(AWS_PARTITION, getPartition().getName());
		settingsObject.put(AWS_BATCH_ENABLED, Boolean.toString(batchEnabled));

		if (endpoint.isPresent()) {
			settingsObject.put(S3_ENDPOINT, endpoint.get());
		}
	}

}
