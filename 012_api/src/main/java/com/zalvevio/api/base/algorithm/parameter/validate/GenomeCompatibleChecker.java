package com.zalvevio.api.base.algorithm.parameter.validate;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to be used in {@link ParametersValidator}s where one wants to check that
 * selection of {@link Track}s are consistent with respect to {@link Genome}s.<br>
 * Usage: Initialize with an instance of {@link ParameterValidationHandler} available
 * at validation time (in an overridden version of
 * {@link ParametersValidator#validateParameters(AlgoParameters, ParameterValidationHandler)}.<br>
 * Next, call {@link #check(Track, com.zalvevio.api.base.algorithm.parameter.keys.Key)} for every track selected
 * passing the {@link Key} corresponding to the parameter you want to check.
 * 
 *
 */
public class GenomeCompatibleChecker {

    /**
     * Both fields belong to one validation pass; a new checker starts with no recorded genomes.
     */
    private final ParameterValidationHandler handler;
    /**
     * Each key holds only its latest genome, so checking the same key twice replaces the earlier
     * entry. HashMap iteration order is not fixed, so which earlier key is reported in a conflict
     * can vary.
     */
    private final Map<Key<?>, Genome> keysToGenomes = new HashMap<>();

    /**
     * Constructs an instance of the checker initialized with the parameter given.
     * @param handler
     */
    public GenomeCompatibleChecker(ParameterValidationHandler handler) {
        this.handler = handler;
    }

    /**
     * Checks that the {@link Genome} of the track given is compatible with all previous tracks
     * checked. The {@link Key} given is logged with the genome checked for later {@link Genome}
     * validations.
     * 
     * @param track
     *            the track to check compatibility for
     * @param trackKey
     *            the key which is associated with the track (for use in error messages)
     */
    public void check(Track<?> track, Key<?> trackKey) {
        check(track.getGenome(), trackKey);
    }

    /**
     * Checks that the {@link Genome} given is compatible with all previous tracks and
     * genomes checked. This can be used if you have already extracted the genome from a
     * track. The {@link Key} given is logged with the genome checked for later {@link Genome}
     * validations.
     * 
     * @param genome The genome to check for compatibility
     * @param genomeKey the key which is associated with the genome
     */
    public void check(Genome genome, Key<?> genomeKey) {
        for(Map.Entry<Key<?>, Genome> entry : keysToGenomes.entrySet()) {
            final Key<?> entryKey = entry.getKey();
            final Genome entryGenome = entry.getValue();
            // The new genome is compared with every recorded genome. The loop stops at the first
            // incompatible one, so each call posts at most one inconsistency.
            if(!genome.isCompatible(entryGenome)) {
                handler.postInconsistentParameters(String.format("'%s' and '%s' have incompatible genomes",
                        entryKey.getShortDescription(), genomeKey.getShortDescription()), entryKey, genomeKey);
                break;
            }
        }
        // The genome is recorded even when it was found incompatible, so later calls also check
        // against it. Recording happens after the loop so the genome is never compared with
        // itself.
        keysToGenomes.put(genomeKey, genome);
    }
}
