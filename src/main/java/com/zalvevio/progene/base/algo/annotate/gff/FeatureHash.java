package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Objects;

/**
 * Compares features by content: two features with the same name, type and region are equal, even
 * when they are different feature objects. The values are read at construction.
 */
final class FeatureHash {
    private final String name;
    private final String type;
    private final Region region;

    FeatureHash(Feature feature) {
        this.name = feature.getName();
        this.type = feature.getType();
        this.region = feature.getRegion();
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, region);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FeatureHash)) {
            return false;
        }
        FeatureHash other = (FeatureHash) obj;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(region, other.region);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + region;
    }
}
