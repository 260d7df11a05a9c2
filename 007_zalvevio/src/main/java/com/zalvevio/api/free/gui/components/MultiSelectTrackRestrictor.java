/*
 * Restricts a selection to tracks whose genomes are compatible: a candidate must pass the class
 * check of the parent restrictor, and then its genome must be compatible with a required genome.
 * The required genome is the fixed one given at construction or, failing that, the genome of the
 * first selected track. The static factories build plain class restrictors for variant tracks out
 * of selection-add constraints instead.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MultiSelectTrackRestrictor extends MultiSelectClassRestrictor {
    private Genome genome;

    
    /**
     * Accepts VariantTrack with no subtype limit and FeatureTrack limited to the VARIATION feature
     * type, adding the SAME_GENOME and FEATURE_VARIATION_SUBTYPE constraints.
     */
    public static  MultiSelectClassRestrictor getVariantTracksRestrictor(final String description){
        Map<Class<?>, Set<String>> typesAndSubTypes = new HashMap<>();
        typesAndSubTypes.put(VariantTrack.class, Collections.emptySet());
        typesAndSubTypes.put(FeatureTrack.class, new LinkedHashSet<>(Arrays.asList(FeatureTypes.VARIATION)));
        MultiSelectClassRestrictor res = new MultiSelectClassRestrictor(typesAndSubTypes, description)
                .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE);
        return res;
    }
    
    public static MultiSelectClassRestrictor getVariantTracksRestrictor(){
        return getVariantTracksRestrictor("Select variant tracks");
    }
    
    public static MultiSelectClassRestrictor getSingleVariantTrackRestrictor(){
        // Same variant restrictor, with SINGLE_ELEMENT added on top.
        return getVariantTracksRestrictor("Select variant track").allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
    }


    /**
     * The constructors that take no types accept Track only.
     */
    public MultiSelectTrackRestrictor() {
        this(null, new Class<?>[]{Track.class}, "Select tracks from same genome");
    }

    public MultiSelectTrackRestrictor(Genome genome) {
        this(genome, new Class<?>[]{Track.class}, "Select tracks from same genome");
    }

    public MultiSelectTrackRestrictor(String description) {
        this(null, new Class<?>[]{Track.class}, description);
    }

    public MultiSelectTrackRestrictor(Genome genome, String description) {
        this(genome, new Class<?>[]{Track.class}, description);
    }

    public MultiSelectTrackRestrictor(Class<?>[] types, final String description) {
        this(null, types, description);
    }

    public MultiSelectTrackRestrictor(Genome genome, Class<?>[] types, final String description) {
        super(types, description);
        this.genome = genome;
    }

    @Override
    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        if (super.canAddObject(currentSelectedObjects, candidateObject)) {

            Genome genome = getRequiredGenome(currentSelectedObjects);
            if (genome != null) {
                // Casts the candidate to Track, so any types passed to the constructor must be
                // Track subtypes.
                if (!((Track) candidateObject).getGenome().isCompatible(genome)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Example: with no fixed genome and selected tracks t1 on genome G and t2, the result is G. An
     * empty or null selection gives null, which lets any candidate that passes the class check
     * through.
     */
    protected Genome getRequiredGenome(ClcObject[] currentSelectedObjects) {
        if (genome != null) {
            return genome;
        }
        if (currentSelectedObjects != null && currentSelectedObjects.length > 0) {
            return ((Track) currentSelectedObjects[0]).getGenome();
        } else {
            return null;
        }
    }
}
