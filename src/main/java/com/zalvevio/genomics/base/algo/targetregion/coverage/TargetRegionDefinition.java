package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Objects;

/**
 * Identifies a target region by the name and region of its feature, so that the same target in
 * different tracks gives equal definitions.
 */
public class TargetRegionDefinition {
    private final String name;
    private final Region region;

    public TargetRegionDefinition(Feature feature) {
        this.name = feature.getName();
        this.region = feature.getRegion();
    }

    public String getName() {
        return name;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * @return the number of positions covered by the region
     */
    public int getSize() {
        return region.getSize();
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, region);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TargetRegionDefinition)) {
            return false;
        }
        TargetRegionDefinition other = (TargetRegionDefinition) obj;
        return Objects.equals(name, other.name) && Objects.equals(region, other.region);
    }

    @Override
    public String toString() {
        return name + ", " + region.toUserString();
    }
}
