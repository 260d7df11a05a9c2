/*
 * Masks sequences by building a new sequence in which chosen positions are replaced by the
 * alphabet's most ambiguous symbol, leaving the input unchanged. The region to mask comes either
 * from the caller or from the intervals of every feature whose type is in a given set. The
 * feature-type methods build that region and pass it to the region-based maskers. One masker
 * replaces the region itself and the other replaces everything outside it. Both walk the intervals
 * left to right with a cursor and then copy features and annotations onto the result, while the
 * list variants run the per-sequence operation on each member and keep the list's name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers only; the private constructor stops instantiation.
 */
public final class MaskingTools {
    private MaskingTools() {
    }

    /**
     * Pools every interval of every matching feature into one list, so a feature with several
     * intervals adds all of them.
     */
    public static Region getRegionByFeatureTypes(final BasicSequence seq, final Set<String> featureTypes) {
        final List<Interval> intervals = new ArrayList<Interval>();

        for (Iterator<Feature> it = getFeatureIterator(seq, featureTypes); it.hasNext(); ) {
            final Feature feat = it.next();
            final Region featRegion = feat.getRegion();
            for (Iterator<Interval> itInt = featRegion.getIntervalIterator(); itInt.hasNext(); ) {
                intervals.add(itInt.next());
            }
        }

        // Null means no matching feature supplied an interval, and callers give it different
        // meanings: maskSequenceByRegion then returns an unmasked copy, while
        // maskSequenceExceptRegionByRegion masks the whole sequence.
        if (intervals.isEmpty()) {
            return null;
        } else if (intervals.size() == 1) {
            return new Region(intervals);
        } else {
            // With two or more intervals, possibly from different features in any order, the
            // region is handed to RegionTools, because the maskers' cursor walk assumes each
            // interval starts at or after the end of the previous one.
            final Region tmpRegion = new Region(intervals);
            return RegionTools.getOrderedRegionWithoutOverlaps(tmpRegion);
        }


    }

    public static BasicSequence maskSequenceByFeatureTypes(final BasicSequence seq, final Set<String> featureTypes) {
        final Region maskRegion = getRegionByFeatureTypes(seq, featureTypes);
        return maskSequenceByRegion(seq, maskRegion);
    }

    /**
     * Reuses the BasicSequence path and casts its result back to Sequence.
     */
    public static Sequence MaskSequenceByFeatureTypes(final Sequence seq, final Set<String> featureTypes) {
        final Region maskRegion = getRegionByFeatureTypes(seq, featureTypes);
        return (Sequence) maskSequenceByRegion(seq, maskRegion);
    }

    /**
     * Masks each member separately, so each sequence uses its own features and alphabet; the new
     * list takes the old list's name.
     */
    public static SequenceList MaskSequenceByFeatureTypes(final SequenceList seqList, final Set<String> featureTypes) {
        final SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        for (BasicSequence curSeq : seqList.asIoListofBasicSequences()) {
            seqListBuilder.addSequence(maskSequenceByFeatureTypes(curSeq, featureTypes));
        }
        final SequenceList result = seqListBuilder.finish();
        // The rename is bracketed by start and end no-undo calls, the same pairing copyFeatures
        // uses on the result sequence.
        result.startNoUndoBlock();
        result.setName(seqList.getName());
        result.endNoUndoBlock();
        return result;
    }

    public static BasicSequence maskSequenceExceptRegionByFeatureTypes(final BasicSequence seq, final Set<String> featureTypes) {
        final Region unmask = getRegionByFeatureTypes(seq, featureTypes);

        return maskSequenceExceptRegionByRegion(seq, unmask);

    }

    public static SequenceList maskSequenceExceptRegionByFeatureTypes(final SequenceList seqList, final Set<String> featureTypes) {
        final SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        for (BasicSequence curSeq : seqList.asIoListofBasicSequences()) {
            seqListBuilder.addSequence(maskSequenceExceptRegionByFeatureTypes(curSeq, featureTypes));
        }
        final SequenceList result = seqListBuilder.finish();
        result.startNoUndoBlock();
        result.setName(seqList.getName());
        result.endNoUndoBlock();
        return result;
    }


    /**
     * Keeps the sequence length, copying gaps and overwriting intervals. For example, length 10
     * with intervals 2..4 and 6..7 gives: copy 0..2, mask 2 symbols, copy 4..6, mask 1 symbol,
     * then copy the tail 7..10.
     */
    public static BasicSequence maskSequenceByRegion(final BasicSequence seq, final Region maskRegion) {
        final byte maskByte = seq.getAlphabet().getMostAmbiguousSymbolIndex();
        final SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();

        // This path returns a factory copy and skips copyFeatures, unlike every other return in
        // this class.
        if (maskRegion == null) {
            return FactoryManager.getInstance().getSequenceFactory().createBasicSequence(seq);
        } else {
            seqBuilder.setAlphabet(seq.getAlphabet());
            seqBuilder.setName(seq.getName());
        }

        int curPosOnSeq = 0;
        for (Iterator<Interval> it = maskRegion.getIntervalIterator(); it.hasNext(); ) {
            final Interval curInterval = it.next();
            final int curMinPos = curInterval.getFirstPos().getMin();
            final int curMaxPos = curInterval.getLastPos().getMax();

            // Original symbols between the cursor and the interval start are copied unchanged; if
            // the interval starts at the cursor, nothing is copied.
            if (curPosOnSeq < curMinPos) {
                final byte[] tmpData = seq.getSymbols(curPosOnSeq, curMinPos);
                seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
            }
            // The mask block length is max minus min; the cursor then jumps to the interval end.
            final byte[] tmpData = new byte[curMaxPos - curMinPos];
            Arrays.fill(tmpData, maskByte);
            seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
            curPosOnSeq = curMaxPos;
        }

        // Copies whatever lies after the last interval, or the whole sequence if the region had no
        // intervals.
        if (curPosOnSeq < seq.getLength()) {
            final byte[] tmpData = seq.getSymbols(curPosOnSeq, seq.getLength());
            seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
        }


        final BasicSequence result;
        // Sequence inputs are finished with finish() and other inputs with finishBasic().
        if (seq instanceof Sequence) {
            result = seqBuilder.finish();
        } else {
            result = seqBuilder.finishBasic();
        }
        copyFeatures(result, seq);
        return result;
    }

    /**
     * Inverse of maskSequenceByRegion: interval symbols are copied from the original and
     * everything else becomes the mask symbol, so the length is kept.
     */
    public static BasicSequence maskSequenceExceptRegionByRegion(final BasicSequence seq, final Region unmaskRegion) {
        final byte maskByte = seq.getAlphabet().getMostAmbiguousSymbolIndex();
        final SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        seqBuilder.setAlphabet(seq.getAlphabet());
        seqBuilder.setName(seq.getName());

        // A null region means nothing to keep, so every position is masked.
        if (unmaskRegion == null) {
            final byte[] tmpData = new byte[seq.getLength()];
            Arrays.fill(tmpData, maskByte);
            seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
            final BasicSequence result = seq instanceof Sequence ? seqBuilder.finish() : seqBuilder.finishBasic();
            copyFeatures(result, seq);
            return result;
        }

        int curPosOnSeq = 0;
        for (Iterator<Interval> it = unmaskRegion.getIntervalIterator(); it.hasNext(); ) {
            final Interval curInterval = it.next();
            // external intervals are not unmasked
            if (curInterval instanceof ExternalInterval) {
                continue;
            }
            final int curMinPos = curInterval.getFirstPos().getMin();
            final int curMaxPos = curInterval.getLastPos().getMax();

            // The gap before a kept interval is filled with mask symbols of the same length, for
            // example cursor 0 and min 3 gives three mask symbols.
            if (curPosOnSeq < curMinPos) {
                final byte[] tmpData = new byte[curMinPos - curPosOnSeq];
                Arrays.fill(tmpData, maskByte);
                seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
            }

            final byte[] tmpData = seq.getSymbols(curMinPos, curMaxPos);
            seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
            curPosOnSeq = curMaxPos;
        }

        // Masks the tail after the last kept interval so the result matches the input length.
        if (curPosOnSeq < seq.getLength()) {
            final byte[] tmpData = new byte[seq.getLength() - curPosOnSeq];
            Arrays.fill(tmpData, maskByte);
            seqBuilder.addSequenceData(tmpData, 0, tmpData.length);
        }

        final BasicSequence result = seq instanceof Sequence ? seqBuilder.finish() : seqBuilder.finishBasic();
        copyFeatures(result, seq);
        return result;
    }




    /**
     * Wraps the sequence's feature iterator in a filter keeping features whose type is in
     * featureTypes; matching is exact set membership on the type string.
     */
    private static Iterator<Feature> getFeatureIterator(final BasicSequence seq, final Set<String> featureTypes) {
        return IteratorTools.getFilteredIterator(seq.getFeatureIterator(), new Filter<Feature>() {
            @Override
            public boolean doesInclude(final Feature feature) {
                return featureTypes.contains(feature.getType());
            }
        });
    }

    /**
     * Each feature is re-added through createObject, so the result gets its own feature objects.
     * Coordinates are not shifted, which fits because masking keeps positions in place.
     */
    private static void copyFeatures(final BasicSequence resultSeq, final BasicSequence origSeq) {

        // The same instanceof test guards both the start and the end call, so they are always
        // paired.
        if (resultSeq instanceof ClcObject) {
            ((ClcObject) resultSeq).startNoUndoBlock();
        }

        for (Iterator<Feature> it = origSeq.getFeatureIterator(); it.hasNext(); ) {
            final Feature curFeat = it.next();
            resultSeq.addFeature(curFeat.createObject());
        }

        for (Map.Entry<Object, Object> curEntry : origSeq.getAnnotations().entrySet()) {
            final Object key = curEntry.getKey();
            final Object value = curEntry.getValue();
            // Annotations that are CloneableAnnotation are cloned; any other value is added as the
            // same object, so both sequences share it.
            if (!(value instanceof CloneableAnnotation)) {
                resultSeq.addAnnotation(key, value);
            } else {
                final CloneableAnnotation cloneAnno = (CloneableAnnotation) value;
                resultSeq.addAnnotation(key, cloneAnno.clone());
            }
        }

        if (resultSeq instanceof ClcObject) {
            ((ClcObject) resultSeq).endNoUndoBlock();
        }

    }


}
