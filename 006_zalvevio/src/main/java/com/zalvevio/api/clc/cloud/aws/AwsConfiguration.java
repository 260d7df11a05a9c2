/*
 * Immutable AWS settings: region, credentials provider, batch flag and optional custom endpoint.
 * Values are gathered in the mutable Builder and checked when build() runs. The static factories
 * seed a builder with credentials, and rebuild copies an existing configuration so that single
 * fields can be changed.
 */
package com.zalvevio.api.clc.cloud.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.util.Objects;
import java.util.Optional;

public final class AwsConfiguration {

    private final String awsRegion;
    private final AWSCredentialsProvider awsCredentialsProvider;
    private final boolean batchEnabled;
    private final Optional<String> endpoint;


    /**
     * Region and credentials provider must be non-null, else NullPointerException is thrown. The
     * endpoint is not checked here; Builder starts it as Optional.empty().
     */
    private AwsConfiguration(String awsRegion, AWSCredentialsProvider awsCredentialsProvider, boolean batchEnabled, Optional<String> endpoint) {
        Objects.requireNonNull(awsRegion);
        Objects.requireNonNull(awsCredentialsProvider);

        this.awsRegion = awsRegion;
        this.awsCredentialsProvider = awsCredentialsProvider;
        this.batchEnabled = batchEnabled;
        this.endpoint = endpoint;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public AWSCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }

    public boolean isBatchEnabled() {
        return batchEnabled;
    }

    public Optional<String> getEndpoint() {
        return endpoint;
    }

    /**
     * Wraps the key pair in a fixed credentials provider. The returned builder still needs a
     * region before build() succeeds.
     */
    public static Builder buildWithStaticCredentials(String awsAccessKeyId, String awsSecretKey) {
        AWSStaticCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsAccessKeyId, awsSecretKey));
        return buildWithAWSProvider(credentialsProvider);
    }

    /**
     * Copies all four fields. For example, rebuild(cfg).withBatchEnabled(true).build() gives the
     * same region, credentials and endpoint as cfg, but with batch mode on.
     */
    public static Builder rebuild(AwsConfiguration configuration) {
        return new Builder().withCredentialsProvider(configuration.getAwsCredentialsProvider())
                .withAWSRegion(configuration.getAwsRegion())
                .withEndpoint(configuration.getEndpoint())
                .withBatchEnabled(configuration.isBatchEnabled());
    }

    public static Builder buildWithAWSProvider(AWSCredentialsProvider awsCredentialsProvider) {
        return new Builder().withCredentialsProvider(awsCredentialsProvider);
    }

    public static class Builder {

        private String awsRegion;
        private AWSCredentialsProvider awsCredentialsProvider;
        /**
         * Stays false when withBatchEnabled is never called.
         */
        private boolean batchEnabled;
        private Optional<String> endpoint = Optional.empty();

        public Builder withCredentialsProvider(AWSCredentialsProvider provider) {
            this.awsCredentialsProvider = provider;
            return this;
        }

        public Builder withAWSRegion(String region) {
            this.awsRegion = region;
            return this;
        }

        public Builder withBatchEnabled(boolean batchEnabled) {
            this.batchEnabled = batchEnabled;
            return this;
        }

        public Builder withEndpoint(Optional<String> endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Checks the same two required fields as the constructor, so a builder without a region or
         * provider fails here with NullPointerException.
         */
        public AwsConfiguration build() {
            Objects.requireNonNull(awsRegion);
            Objects.requireNonNull(awsCredentialsProvider);

            return new AwsConfiguration(awsRegion , awsCredentialsProvider, batchEnabled, endpoint);
        }
    }
}
