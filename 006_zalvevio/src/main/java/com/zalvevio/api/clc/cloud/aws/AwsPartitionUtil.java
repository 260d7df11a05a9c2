/*
 * Builds lookup tables once, at class initialization, from the AWS SDK's region metadata: which
 * regions belong to each partition, and which region is each partition's default. The three static
 * queries only read these tables and answer null for unknown partitions or regions.
 */
package com.zalvevio.api.clc.cloud.aws;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws.AwsPartition;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AwsPartitionUtil {

    private static final Map<String, String> DEFAULT_REGION_IN_PARTITION = new HashMap<>();
    private static final MapOfLists<String, String> REGIONS_IN_PARTITION = MapOfLists.createEmpty();

    static {
        // Region metadata is loaded before getRegions is read, so each region's partition name is
        // available for grouping.
        RegionUtils.initialize();
        List<Region> allRegions = RegionUtils.getRegions();

        for (Region region : allRegions) {
            String key = region.getPartition();
            REGIONS_IN_PARTITION.add(key, region.getName());
        }

        for (Map.Entry<String, List<String>> partition : REGIONS_IN_PARTITION.asMap().entrySet()) {
            Optional<AwsPartition> partitionInfo = AwsPartition.fromName(partition.getKey());
            String defaultRegion;
            if (partitionInfo.isPresent()) {
                defaultRegion = partitionInfo.get().getDefaultRegion();
            } else {
                List<String> regionList = partition.getValue();
                defaultRegion = Collections.min(regionList);
            }
            DEFAULT_REGION_IN_PARTITION.put(partition.getKey(), defaultRegion);
        }
    }

    public static String getDefaultRegionOfPartition(String partition) {
        return DEFAULT_REGION_IN_PARTITION.get(partition);
    }

    public static String getPartitionWithRegion(String region) {
        // Linear scan over the partitions; the first one listing the region wins.
        for (Map.Entry<String, List<String>> entry : REGIONS_IN_PARTITION.asMap().entrySet()) {
            if (entry.getValue().contains(region)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static List<String> getRegionsInPartition(String partition) {
        List<String> regions = REGIONS_IN_PARTITION.get(partition);
        if (regions != null) {
            // Callers get a read-only view of the stored list.
            return Collections.unmodifiableList(regions);
        }
        return null;

    }
}
