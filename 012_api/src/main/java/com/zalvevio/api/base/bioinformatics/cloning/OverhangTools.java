package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OverhangTools {
	
    private OverhangTools() {
        
    }
    
    /**
     * Every overhang feature added gets this name. Lookups match on feature type, strand and
     * anchoring, never on the name.
     */
    private static final String SINGLE_STRANDED_NAME = "SS";
    
    
    /**
     * Annotates a sequence with a single stranded overhang at the specified sequence end
     * and the specified length and the specified strand.
     * Any previous overhang annotations at the same end are removed.
     * If the new overhang overlaps the overhang at the opposite end an
     * {@link IllegalStateException} is thrown.
     * If the overhang length is not positive then the new annotation is not added.
     * @param sequence the sequence to be annotated.
     * @param sequenceEnd the sequence end to be annotated.
     * @param overhangLength the length of the overhang.
     * @param strand the strand of the annotated overhang feature (PLUS or MINUS).
     */
    public static void annotateOverhang(
            Sequence sequence, 
            SequenceEnd sequenceEnd, 
            int overhangLength, 
            Strand strand) {
        
        int sequenceLength = sequence.getLength();
        Interval overhang = null;
        // The strand is only checked for a positive length. A zero or negative length skips the
        // check and only clears the existing overhang at this end.
        if(0 < overhangLength) {
            if(strand == Strand.UNDEFINED) {
                throw new IllegalArgumentException("Overhang strand must be plus or minus");
            }
            overhang = sequenceEnd.getAnchoredInterval(overhangLength, sequenceLength, strand);
        }
        
        // The overlap check runs before anything is removed, so a throw leaves the sequence
        // unchanged. A blunt opposite end still gives a non-null, zero-length interval, and that
        // interval goes through the overlap test.
        Interval oppositeOverhang = getOverhangInterval(sequence, sequenceEnd.other());
        if(overhang != null && oppositeOverhang != null && 
                areOverlapping(overhang, oppositeOverhang)) {
            throw new IllegalStateException("Overlapping overhang at opposite end: " + oppositeOverhang);
        }
        
        // Matches are collected first and removed afterwards, so the feature set is not changed
        // while it is being iterated.
        List<Feature> toBeRemoved = new ArrayList<>();
        Iterator<Feature> it = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
        while(it.hasNext()) {
            Feature f = it.next();
            if(isOverhangFeature(f, sequenceEnd, sequenceLength)) {
                toBeRemoved.add(f);
            }
        }
        sequence.removeFeatures(toBeRemoved);
        
        // overhang is non-null here because it was set under the same length condition above.
        if(0 < overhangLength) {
            sequence.addFeature(new Feature(SINGLE_STRANDED_NAME, new Region(overhang), 
                    FeatureTypes.SINGLE_STRANDED));
        }
    }    
    
    private static boolean areOverlapping(Interval i1, Interval i2) {
        // The interval with the smaller start is treated as the earlier one; on a tie, i2 is the
        // earlier one. They overlap only if the later start is strictly below the earlier one's
        // last max position.
        if(i1.getFirstPos().getMin() < i2.getFirstPos().getMin()) {
            return i2.getFirstPos().getMin() < i1.getLastPos().getMax();
        }
        else {
            return i1.getFirstPos().getMin() < i2.getLastPos().getMax();
        }
    }
    
    /**
     * Returns the annotated overhang at the specified sequence end or null if it does not exist.
     * @param sequence the sequence to be annotated.
     * @param sequenceEnd the sequence end to be annotated.
     * @return the annotated overhang at the specified sequence end or null if it does not exist.
     */
    public static Feature getOverhangFeature(BasicSequence sequence, SequenceEnd sequenceEnd) {
        int sequenceLength = sequence.getLength();
        Iterator<Feature> features = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
        while(features.hasNext()) {
            Feature f = features.next();
            // The first match in iterator order is returned; any further qualifying features are
            // ignored.
            if(isOverhangFeature(f, sequenceEnd, sequenceLength)) {
                return f;
            }
        }
        return null;
    }
    
    private static boolean isOverhangFeature(Feature f, SequenceEnd sequenceEnd, int sequenceLength) {
        Region r = f.getRegion();
        // A feature with an undefined strand or more than one interval is never treated as an
        // overhang, even if it has the single-stranded type.
        return r.getStrand() != Strand.UNDEFINED &&
            r.isSingleInterval() &&  
            sequenceEnd.isAnchored(r.getIntervalAt(0), sequenceLength);
    }
    
    /**
     * Checks whether the specified sequence end of the specified sequence is blunt or not.
     * @param sequence the sequence to check.
     * @param sequenceEnd the sequence end to check.
     * @return <code>true</code> if the specified sequence end of the specified sequence is blunt, <code>false</code> otherwise.
     */
    public static boolean isBlunt(BasicSequence sequence, SequenceEnd sequenceEnd) {
        return getOverhangFeature(sequence, sequenceEnd) == null;
    }
    
    /**
     * Returns the interval of the annotated overhang at the specified sequence end.
     * If there is no annotated overhang at the specified sequence end then a zero length interval 
     * anchored at the specified sequence end is returned.
     * The strand of the returned interval is PLUS if the overhang is on the plus strand, 
     * MINUS if it is on the minus strand and UNDEFINED if the sequence end is blunt.
     * @param sequence the sequence to be annotated.
     * @param sequenceEnd the sequence end to be annotated.
     * @return the interval of the annotated overhang at the specified sequence end.
     */
    public static Interval getOverhangInterval(BasicSequence sequence, SequenceEnd sequenceEnd) {
        Feature overhangFeature = getOverhangFeature(sequence, sequenceEnd);
        if(overhangFeature == null) {
            // A blunt end gives a zero-length interval with UNDEFINED strand instead of null.
            return sequenceEnd.getAnchoredInterval(0, sequence.getLength(), Strand.UNDEFINED);
        }
        else {
            return overhangFeature.getRegion().getIntervalAt(0);
        }
    }
    
    /**
     * Returns the cut site associated with the specified sequence end based 
     * on the existing overhang annotation.
     * @param sequence the sequence whose overhang annotation is to be evaluated.
     * @param sequenceEnd the sequence end whose overhang is to be evaluated.
     * @return the cut site associated with the specified sequence end.
     */
    public static CutSite getOverhangCutSite(BasicSequence sequence, SequenceEnd sequenceEnd) {
        int sequenceLength = sequence.getLength();
        int pos = sequenceEnd.getPosition(sequenceLength);
        Interval overhangInterval = getOverhangInterval(sequence, sequenceEnd);
        // The sign encodes the end: positive at the 5' end, negative at the 3' end. Example: a
        // 4-long overhang at the 3' end gives -4.
        int length = sequenceEnd == SequenceEnd.FIVE_PRIME ?
                overhangInterval.getMaxLength() :
                -overhangInterval.getMaxLength();
        if(length == 0) {
            return CutSite.createBlunt(pos, sequenceLength);
        }
        else {
            Strand strand = overhangInterval.getStrand();
            // For a plus-strand overhang the plus cut is at pos and the minus cut is offset by
            // length; a minus-strand overhang swaps them. Example: a 4-long plus overhang at the
            // 5' end gives offsets 0 and 4.
            int plusCutOffset = strand == Strand.PLUS ? 0 : length;
            int minusCutOffset = strand == Strand.PLUS ? length : 0;
            return CutSite.createSticky(pos, sequenceLength, plusCutOffset, minusCutOffset, false);
        }
    }
}
