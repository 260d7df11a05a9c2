package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws;

public enum AwsPartition {
    AWS_STANDARD;

    private String defaultRegion;
    private java.lang.String name;

    public static java.util.Optional<com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws.AwsPartition> fromName(java.lang.String name) {
        for (AwsPartition partition : values()) {
            if (partition.name().equals(name)) {
                return java.util.Optional.of(partition);
            }
        }
        return java.util.Optional.empty();
    }

    public String getDefaultRegion() {
        return defaultRegion;
    }

    public java.lang.String getName() {
        return name;
    }
}
