package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws;

import java.util.Optional;

/**
 * The AWS partitions the server knows, by the partition name the AWS SDK uses, each with its
 * default region.
 */
public enum AwsPartition {
    AWS_STANDARD("aws", "us-east-1");

    private final String name;
    private final String defaultRegion;

    private AwsPartition(String name, String defaultRegion) {
        this.name = name;
        this.defaultRegion = defaultRegion;
    }

    public String getName() {
        return name;
    }

    public String getDefaultRegion() {
        return defaultRegion;
    }

    public static Optional<AwsPartition> fromName(String name) {
        for (AwsPartition partition : values()) {
            if (partition.getName().equals(name)) {
                return Optional.of(partition);
            }
        }
        return Optional.empty();
    }
}
