/*
 * Creates Amazon S3 clients from raw keys, a credentials provider or an AwsConfiguration, with all
 * three paths ending in the provider-based overload. Each client gets a ClientConfiguration built
 * from the JVM's standard http proxy system properties. A separate, lazily created shared thread
 * pool is handed out for asynchronous S3 work.
 */
package com.zalvevio.api.clc.cloud.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.zalvevio.api.base.util.StringTools;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class S3ClientFactory {

    private static final int MAX_PARALLEL_REQUESTS = 3;

    public static AmazonS3 buildS3Client(String awsAccessKeyId, String awsSecretKey, String awsRegion,
                                         Optional<String> endpoint) {
        AWSStaticCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsAccessKeyId, awsSecretKey));
        return buildS3Client(credentialsProvider, awsRegion, endpoint);
    }

    //Application should supply either a specific region name to use for the client or an endpoint
    public static AmazonS3 buildS3Client(AWSCredentialsProvider credentialsProvider, String awsRegion,
                                         Optional<String> endpoint) {
        AmazonS3ClientBuilder builder =
                AmazonS3Client.builder()
                        .withCredentials(credentialsProvider).withClientConfiguration(createClientConfiguration());
        // With an endpoint, the region only accompanies it as the signing region. Without one, the
        // client targets the region, and global bucket access lets it reach buckets that live in
        // other regions.
        if (endpoint.isPresent()) {
            builder.withEndpointConfiguration(
                    new AwsClientBuilder.EndpointConfiguration(endpoint.get(), awsRegion));
        } else {
            builder.withRegion(awsRegion).withForceGlobalBucketAccessEnabled(true);
        }
        return builder.build();
    }

    public static AmazonS3 buildS3Client(AwsConfiguration awsConfiguration) {
        return buildS3Client(awsConfiguration.getAwsCredentialsProvider(), awsConfiguration.getAwsRegion(), awsConfiguration.getEndpoint());
    }

    public static ExecutorService getS3AsyncExecutor() {
        return S3ThreadPool.INSTANCE;
    }

    public static ClientConfiguration createClientConfiguration() {
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPassword = System.getProperty("http.proxyPassword");

        ClientConfiguration configuration = new ClientConfiguration();
        // A proxy is set only when both host and port are non-empty; otherwise a default
        // configuration with no proxy is returned.
        if (!StringTools.isNotEmpty(proxyHost) || !StringTools.isNotEmpty(proxyPort))  {
            return configuration;
        }

        // A non-numeric port makes parseInt throw NumberFormatException, so client creation fails
        // instead of ignoring the proxy.
        int proxyPortInt = Integer.parseInt(proxyPort);
        configuration.setProxyHost(proxyHost);
        configuration.setProxyPort(proxyPortInt);
        // Credentials are applied only as a pair, so a user without a password leaves the proxy
        // unauthenticated.
        if (StringTools.isNotEmpty(proxyUser) && StringTools.isNotEmpty(proxyPassword)) {
            configuration.setProxyUsername(proxyUser);
            configuration.setProxyPassword(proxyPassword);
        }
        return configuration;
    }

    /**
     * Holder class: the JVM initializes it, and so creates the pool, only when getS3AsyncExecutor
     * first touches INSTANCE.
     */
    private static class S3ThreadPool {
        /**
         * A core size of zero lets every thread end after 60 idle seconds. The queue is unbounded,
         * and daemon threads don't keep the JVM running.
         */
        static final ExecutorService INSTANCE = new ThreadPoolExecutor(0 /*corePoolSize*/, MAX_PARALLEL_REQUESTS, 60L /*keepAliveTime*/,
                TimeUnit.SECONDS /*keepAliveUnit*/, new LinkedBlockingQueue<Runnable>(),
                new BasicThreadFactory.Builder().namingPattern("safe-file-browser-async-%d").daemon(true).build());
    }
}
