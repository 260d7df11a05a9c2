/*
 * Describes dragged Track data tied to one genome. Two flavors match only when both are
 * TrackDataFlavor, the base DataFlavor comparison agrees, and this flavor's genome reports the
 * other's genome as compatible.
 */
package com.zalvevio.api.clc.framework.datatransfer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.awt.datatransfer.DataFlavor;

/**
 * Data flavor that supports Track drag and drop.
 *
 */
public class TrackDataFlavor extends DataFlavor {

    private final Genome genome;

    /**
     * Create an instance of {@link TrackDataFlavor} supporting tracks compatible with the given {@link Genome}
     *
     * @param genome the genome, not null
     */
    public TrackDataFlavor(final Genome genome) {
        // Sets the representation class to Track and the human-readable name to "Track". The null
        // check comes after this because the super call must be first.
        super(Track.class, "Track");
        if (genome == null) {
            throw new IllegalArgumentException("TrackDataFlavor requires a genome");
        }
        this.genome = genome;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh flavor over the same genome instead of using the base clone.
        return new TrackDataFlavor(genome);
    }

    @Override
    public boolean equals(DataFlavor that) {
        if (!(that instanceof TrackDataFlavor)) {
            return false;
        }

        if (!super.equals(that)) {
            return false;
        }

        return genome.isCompatible(((TrackDataFlavor) that).genome);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TrackDataFlavor)) {
            return false;
        }

        // The cast selects the equals(DataFlavor) overload, so both equals paths share the genome
        // compatibility check.
        return equals((TrackDataFlavor) obj);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return prime + super.hashCode() + genome.hashCode();
    }
}
