/*
 * Holds a reference sequence track with its optional mRNA, gene, CDS and primer feature tracks,
 * plus the list of fusion chromosomes. The genome comes from the sequence track. The constructor
 * rejects any non-null feature track whose genome is not compatible with it, so every held feature
 * track is compatible with the sequence.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReferenceTracks {

    private final Genome genome;
    private final List<Chromosome> fusionChromosomes;
    /**
     * Public final fields, also exposed through getters.
     */
    final public SymbolTrack referenceSequence;
    final public FeatureTrack mRNATrack;
    final public FeatureTrack geneTrack;
    final public FeatureTrack cdsTrack;
    final public FeatureTrack primers;

    /**
     * The feature tracks can be null since primer/transcripts might be missing.
     */
    public ReferenceTracks(SymbolTrack referenceSequence, FeatureTrack mRNATrack, FeatureTrack geneTrack, FeatureTrack cdsTrack, FeatureTrack primers) {
        // Has no fusion chromosomes, so an empty list is used.
        this(referenceSequence, mRNATrack, geneTrack, cdsTrack, Collections.emptyList(), primers);
    }

    public ReferenceTracks(SymbolTrack referenceSequence, FeatureTrack mRNATrack, FeatureTrack geneTrack, FeatureTrack cdsTrack, List<Chromosome> fusionChromosomes, FeatureTrack primers) {
        this.referenceSequence = referenceSequence;
        // Must be set before the validateGenome calls below, which compare against it.
        this.genome = referenceSequence.getGenome();
        this.fusionChromosomes = fusionChromosomes;
        validateGenome(mRNATrack);
        this.mRNATrack = mRNATrack;
        validateGenome(geneTrack);
        this.geneTrack = geneTrack;
        validateGenome(cdsTrack);
        this.cdsTrack = cdsTrack;
        validateGenome(primers);
        this.primers = primers;
    }

    private void validateGenome(Track<?> track){
        // Null tracks are accepted without a check.
        if(track != null && !genome.isCompatible(track.getGenome())) {
            throw new IllegalArgumentException("The genome of " + track.getName() + " is not compatible with " + referenceSequence.getName());
        }
    }

    public SymbolTrack getReferenceSequence() {
        return referenceSequence;
    }

    public FeatureTrack getMrnaTrack() {
        return mRNATrack;
    }

    public FeatureTrack getGeneTrack() {
        return geneTrack;
    }

    public FeatureTrack getCdsTrack() {
        return cdsTrack;
    }

    public FeatureTrack getPrimers() {
        return primers;
    }

    public List<Chromosome> getFusionChromosomes(){
        // Read-only view of the list passed to the constructor, not a copy.
        return Collections.unmodifiableList(fusionChromosomes);
    }

    public Collection<Track<?>> getAllTracks(){
        // The order is sequence, mRNA, then gene, CDS and primers, each of the last three only
        // when non-null.
        Collection<Track<?>> result = new ArrayList<>();
        result.add(referenceSequence);
        result.add(mRNATrack);
        if(geneTrack != null) {
            result.add(geneTrack);
        }
        if(cdsTrack != null) {
            result.add(cdsTrack);
        }
        if(primers != null){
            result.add(primers);
        }
        return result;
    }

    public Genome getGenome(){
        return genome;
    }
}
