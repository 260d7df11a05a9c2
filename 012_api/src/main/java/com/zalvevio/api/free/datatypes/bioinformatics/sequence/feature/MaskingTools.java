/*
 * Masks parts of sequences by replacing their symbols with the alphabet's most ambiguous symbol
 * index, either inside a region or everywhere outside it. The eager path gathers a region from
 * feature types, then builds a new sequence of the same length by copying unmasked spans and
 * writing runs of mask bytes, and finally copies features and annotations across. The lazy path
 * sorts and merges intervals into half-open segments and wraps a SymbolSource in
 * MaskedSymbolSource, which swaps symbols as they are read. Both paths walk intervals in
 * increasing start order.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers only; the private constructor below keeps the class from being instantiated.
 */
public final class MaskingTools {

    private MaskingTools() {
        // just to hide
    }

    /**
     * Returns null when no feature of the given types exists, and every masking method below
     * treats that null as "no region".
     */
    public static Region getRegionByFeatureTypes(BasicSequence sequence, Set<String> featureTypes) {
        List<Interval> intervals = new ArrayList<Interval>();
        // Only features whose type is in featureTypes are visited, and every interval of each
        // one's region is collected.
        Iterator<Feature> featureIterator = getFeatureIterator(sequence, featureTypes);
        while (featureIterator.hasNext()) {
            Feature feature = featureIterator.next();
            Iterator<Interval> intervalIterator = feature.getRegion().getIntervalIterator();
            while (intervalIterator.hasNext()) {
                intervals.add(intervalIterator.next());
            }
        }
        if (intervals.isEmpty()) {
            return null;
        }
        // A single interval needs no ordering, so it skips the RegionTools call made for two or
        // more intervals.
        if (intervals.size() == 1) {
            return new Region(intervals);
        }
        Region r = new Region(intervals);
        intervals = null;
        // The masking loops below depend on the intervals arriving in increasing position order.
        return RegionTools.getOrderedRegionWithoutOverlaps(r);
    }

    public static BasicSequence maskSequenceByFeatureTypes(final BasicSequence sequence, final Set<String> featureTypes) {
        return maskSequenceByRegion(sequence, getRegionByFeatureTypes(sequence, featureTypes));
    }

    /**
     * Relies on maskSequenceByRegion using builder.finish() when the input is a Sequence.
     */
    public static Sequence MaskSequenceByFeatureTypes(Sequence sequence, Set<String> featureTypes) {
        return (Sequence)maskSequenceByRegion(sequence, getRegionByFeatureTypes(sequence, featureTypes));
    }

    /**
     * Builds a new list and leaves the input list untouched; each member is masked on its own
     * feature set, so different members can get different regions.
     */
    public static SequenceList MaskSequenceByFeatureTypes(SequenceList sequenceList,  Set<String> featureTypes) {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        for(BasicSequence sequence : sequenceList.asIoListofBasicSequences()) {
            builder.addSequence(maskSequenceByFeatureTypes(sequence, featureTypes));
        }
        SequenceList sl = builder.finish();
        // The name is set inside a no-undo block, so the copy's name is not recorded as an
        // undoable edit.
        sl.startNoUndoBlock();
        sl.setName(sequenceList.getName());
        sl.endNoUndoBlock();
        return sl;
    }

    public static BasicSequence maskSequenceExceptRegionByFeatureTypes(BasicSequence sequence, Set<String> featureTypes) {
        return maskSequenceExceptRegionByRegion(sequence, getRegionByFeatureTypes(sequence, featureTypes));
    }

    /**
     * Same list handling as the masking variant above, with the complement mask applied to each
     * member.
     */
    public static SequenceList maskSequenceExceptRegionByFeatureTypes(SequenceList sequenceList, Set<String> featureTypes) {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        for(BasicSequence sequence : sequenceList.asIoListofBasicSequences()) {
            builder.addSequence(maskSequenceExceptRegionByFeatureTypes(sequence, featureTypes));
        }
        SequenceList sl = builder.finish();
        sl.startNoUndoBlock();
        sl.setName(sequenceList.getName());
        sl.endNoUndoBlock();
        return sl;
    }

    /**
     * Output keeps the input length by replacing every interval position with the mask byte.
     * Example: length 10, intervals [2,4) and [6,7) give copy 0..2, mask 2 bytes, copy 4..6, mask
     * 1, copy 7..10, ten bytes in all.
     */
    public static BasicSequence maskSequenceByRegion(BasicSequence sequence, Region region) {
        final byte maskByte = sequence.getAlphabet().getMostAmbiguousSymbolIndex();
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        // With no region, nothing is masked and the factory's createBasicSequence of the input is
        // returned, without running copyFeatures.
        if (region == null) {
            return FactoryManager.getInstance().getSequenceFactory().createBasicSequence(sequence);
        }

        builder.setAlphabet(sequence.getAlphabet());
        builder.setName(sequence.getName());
        // prevEnd marks how far the output has been written, so each gap before the next interval
        // is copied once.
        int prevEnd = 0;

        Iterator<Interval> intervalIterator = region.getIntervalIterator();
        while (intervalIterator.hasNext()) {
            Interval interval = intervalIterator.next();
            int start = interval.getFirstPos().getMin();
            // end is treated as exclusive, as the filler size end - start shows.
            int end = interval.getLastPos().getMax();
            // Copying only when prevEnd < start means adjacent intervals do not insert an empty
            // copy between them.
            if (prevEnd < start) {
                //add data after prev end and before start
                byte[] symbols = sequence.getSymbols(prevEnd, start);
                builder.addSequenceData(symbols, 0, symbols.length);
            }
            //mask interval
            byte[] filler = new byte[end - start];
            Arrays.fill(filler, maskByte);
            builder.addSequenceData(filler, 0, filler.length);
            prevEnd = end;
        }
        // Copies the tail after the last interval, or the whole sequence if the region had no
        // intervals.
        if (prevEnd < sequence.getLength()) {
            byte[] symbols = sequence.getSymbols(prevEnd, sequence.getLength());
            builder.addSequenceData(symbols, 0, symbols.length);
        }
        BasicSequence result;
        // The input's kind decides the output's kind: a Sequence gets a full Sequence, anything
        // else a BasicSequence.
        if (sequence instanceof Sequence)
            result = builder.finish();
        else
            result = builder.finishBasic();
        // Features and annotations are copied unchanged, since masking keeps every position in
        // place.
        copyFeatures(result, sequence);
        return result;
    }

    /**
     * Inverse of maskSequenceByRegion: interval symbols are kept and everything else becomes the
     * mask byte. Example: length 10, interval [3,5) gives 3 mask bytes, symbols 3..5, then 5 mask
     * bytes.
     */
    public static BasicSequence maskSequenceExceptRegionByRegion(BasicSequence sequence, Region region) {
        final byte maskByte = sequence.getAlphabet().getMostAmbiguousSymbolIndex();
        final SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
        final SequenceBuilder builder = factory.createBuilder();
        builder.setAlphabet(sequence.getAlphabet());
        builder.setName(sequence.getName());

        // A null region keeps nothing, so the result is entirely mask bytes, unlike the masking
        // variant, which returns the sequence unchanged.
        if (region == null) {
            byte[] filler = new byte[sequence.getLength()];
            Arrays.fill(filler, maskByte);
            builder.addSequenceData(filler, 0, filler.length);
            BasicSequence result;
            if (sequence instanceof Sequence)
                result = builder.finish();
            else
                result = builder.finishBasic();
            copyFeatures(result, sequence);
            return result;

        }

        int prevEnd = 0;
        Iterator<Interval> intervalIterator = region.getIntervalIterator();
        while (intervalIterator.hasNext()) {
            final Interval interval = intervalIterator.next();
            // ExternalInterval entries are neither kept nor moved past, so their positions fall
            // into the surrounding masked gaps.
            if (interval instanceof ExternalInterval) {
                continue;
            }
            int start = interval.getFirstPos().getMin();
            int end = interval.getLastPos().getMax();
            if (prevEnd < start) {
                byte[] filler = new byte[start - prevEnd];
                Arrays.fill(filler, maskByte);
                builder.addSequenceData(filler, 0, filler.length);
            }
            // Symbols are copied from the same positions, so output coordinates match the input
            // and the copied features still line up.
            byte[] symbols = sequence.getSymbols(start, end);
            builder.addSequenceData(symbols, 0, symbols.length);
            prevEnd = end;
        }
        // Masks everything after the last kept interval, giving the output the same length as the
        // input.
        if (prevEnd < sequence.getLength()) {
            byte[] filler = new byte[sequence.getLength() - prevEnd];
            Arrays.fill(filler, maskByte);
            builder.addSequenceData(filler, 0, filler.length);
        }
        BasicSequence result;
        if (sequence instanceof Sequence)
            result = builder.finish();
        else
            result = builder.finishBasic();
        copyFeatures(result, sequence);
        return result;
    }

    /**
     * Filters the sequence's own feature iterator lazily; an empty featureTypes set yields no
     * features, and so a null region.
     */
    private static Iterator<Feature> getFeatureIterator(final BasicSequence sequence, final Set<String> featureTypes) {
        return IteratorTools.getFilteredIterator(sequence.getFeatureIterator(), new Filter<Feature>() {
            public boolean doesInclude(Feature feature) {
                return featureTypes.contains(feature.getType());
            }
        });
    }

    /**
     * Adds to the target whatever it already holds, so it is meant for freshly built sequences.
     */
    private static void copyFeatures(BasicSequence target, BasicSequence source) {
        // When the target supports undo, all copies happen in one no-undo block, which must be
        // closed at the end.
        if(target instanceof ClcObject)
            ((ClcObject)target).startNoUndoBlock();
        for (Iterator<Feature> it = source.getFeatureIterator(); it.hasNext(); ) {
            // Each feature is copied through createObject rather than shared with the source.
            target.addFeature(it.next().createObject());
        }

        Map<Object, Object> annotations = source.getAnnotations();
        for (Map.Entry<Object, Object> entry : annotations.entrySet()) {
            final Object key = entry.getKey();
            final Object value = entry.getValue();
            // Annotations that can clone themselves are cloned; any other value is added as the
            // same object the source holds.
            if (value instanceof CloneableAnnotation) {
                target.addAnnotation(key, ((CloneableAnnotation)value).clone());
            } else {
                target.addAnnotation(key, value);
            }
        }

        if(target instanceof ClcObject)
            ((ClcObject)target).endNoUndoBlock();
    }

    /**
     * Lazy masking: intervals from all regions are pooled, so overlapping or unsorted regions are
     * allowed. The merged segments get sorted input.
     */
    public static SymbolSource mask(SymbolSource base, Iterator<Region> maskedRegions) {
        List<Interval> intervals = new ArrayList<Interval>();
        while(maskedRegions.hasNext()) {
            Region r = maskedRegions.next();
            Iterator<Interval> it = r.iterator();
            IteratorTools.addAll(it, intervals);
        }
        // getMaskedSegments needs intervals sorted by start for its single-pass merge.
        Collections.sort(intervals, Interval.START_POS_COMPARATOR);
        return mask(base, getMaskedSegments(intervals));
    }

    /**
     * Masks every position not covered by any of the given regions, leaving the base untouched.
     */
    public static SymbolSource maskExcept(SymbolSource base, Iterator<Region> exceptedRegions) {
        List<Interval> intervals = new ArrayList<Interval>();
        while(exceptedRegions.hasNext()) {
            Region r = exceptedRegions.next();
            Iterator<Interval> it = r.iterator();
            IteratorTools.addAll(it, intervals);
        }
        Collections.sort(intervals, Interval.START_POS_COMPARATOR);
        List<DoubleInt> maskedSegments = getMaskedSegments(intervals);
        List<DoubleInt> invertedSegments = new ArrayList<DoubleInt>();
        // start walks the gaps between merged segments. Example: length 20 and segments
        // [2,9),[12,15) invert to [0,2),[9,12),[15,20).
        int start = 0;
        for(DoubleInt segment : maskedSegments) {
            if(start < segment.n1) {
                invertedSegments.add(new DoubleInt(start, segment.n1));
            }
            // Segments are merged and sorted, so the next gap always begins at the previous
            // segment's end.
            start = segment.n2;
        }
        // With no excepted intervals at all, this adds [0, length), masking the whole source.
        if(start < base.getLength()) {
            invertedSegments.add(new DoubleInt(start, base.getLength()));
        }
        return mask(base, invertedSegments);
    }

    private static SymbolSource mask(SymbolSource base, List<DoubleInt> maskedSegments) {
        // No segments means nothing to mask, and the base itself is returned rather than a
        // wrapper. The wrapper also relies on there being at least one segment.
        if(maskedSegments.isEmpty())
            return base;
        return new MaskedSymbolSource(base, maskedSegments);
    }

    /**
     * Merges sorted intervals into disjoint half-open segments in one pass. Example:
     * (2,5),(4,8),(8,9),(12,15) give [2,9),[12,15); touching ones merge because end == first does
     * not start a new segment.
     */
    private static List<DoubleInt> getMaskedSegments(List<Interval> intervals) {
        List<DoubleInt> maskedSegments = new ArrayList<DoubleInt>();
        // -1 means no segment is open yet; valid positions are never negative.
        int start = -1;
        int end = -1;
        for(Interval interval : intervals) {
            int first = interval.getFirstPos().getMin();
            // The end comes from getLastPos().getMin(), while the eager methods above use
            // getMax().
            int last = interval.getLastPos().getMin();
            // Intervals with equal first and last positions add nothing and are skipped.
            if(first == last) {
                continue;
            }
            if(start < 0) {
                start = first;
                end = last;
                continue;
            }
            // A gap after the open segment closes it and starts a new one from this interval.
            if(end < first) {
                maskedSegments.add(new DoubleInt(start, end));
                start = first;
                end = last;
                continue;
            }
            // Overlapping intervals only ever extend the open segment, so a contained interval
            // cannot shrink it.
            if(end < last) {
                end = last;
            }
        }
        // Flushes the last open segment; if every interval was skipped, the list stays empty.
        if(0 <= start) {
            maskedSegments.add(new DoubleInt(start, end));
        }
       return maskedSegments;
    }

    /**
     * Read-only view that reports the base's name, length, alphabet and linearity, and changes
     * only symbols read through getSymbolIterator().
     */
    private static final class MaskedSymbolSource implements SymbolSource {

        private final SymbolSource base;
        /**
         * Sorted, disjoint, half-open [n1, n2) segments, never empty when built through mask().
         */
        private final List<DoubleInt> maskedSegments;

        private MaskedSymbolSource(SymbolSource base, List<DoubleInt> maskedSegments) {
            this.base = base;
            this.maskedSegments = maskedSegments;
        }

        @Override
        public String getName() {
            return base.getName();
        }

        @Override
        public int getLength() {
            return base.getLength();
        }

        @Override
        public Alphabet getAlphabet() {
            return base.getAlphabet();
        }

        /**
         * Each call returns a fresh iterator over the base with its own position and segment
         * cursor, starting at position 0.
         */
        @Override
        public BulkByteIterator getSymbolIterator() {
            return new BulkByteIterator() {

                //the underlying SymbolSource symbol iterator
                private BulkByteIterator bbi = base.getSymbolIterator();
                //the iterator for the masked segments
                private Iterator<DoubleInt> maskingIt = maskedSegments.iterator();
                //the current mask
                private DoubleInt currentMask = maskingIt.next();
                //the end position
                private final int end = base.getLength();
                //the current position
                private int pos = 0;
                //the mask symbol, the most ambiguous symbol index
                private byte maskSymbol = base.getAlphabet().getMostAmbiguousSymbolIndex();

                @Override
                public byte next() {
                    byte b = bbi.next();
                    // pos++ passes the position of b and then advances, so the next call checks
                    // the following position.
                    return mask(b, pos++);
                }

                // Positions must rise between calls: segments left behind are dropped and not
                // revisited, except after moveTo resets the cursor.
                private byte mask(byte b, int pos) {
                    while(currentMask != null) {
                        // Before the current segment, the symbol passes through; inside it, the
                        // mask symbol is returned; past its end, the cursor moves to the next
                        // segment and the check repeats.
                        if(pos < currentMask.n1)
                            return b;
                        else if(pos < currentMask.n2)
                            return maskSymbol;
                        else
                            currentMask = maskingIt.hasNext() ? maskingIt.next() :  null;
                    }
                    // Once all segments are passed, currentMask is null and every later symbol
                    // passes through.
                    return b;
                }

                @Override
                public boolean hasNext() {
                    // Ends at the base length from this iterator's own count, not from the base
                    // iterator's hasNext.
                    return pos < end;
                }

                @Override
                public void moveTo(int position) {
                    bbi.moveTo(position);
                    this.pos = position;
                    //reset the masking segment iterator to the beginning;
                    //mask() advances it to the segment for the current position
                    maskingIt = maskedSegments.iterator();
                    // maskedSegments is never empty here, so next() is safe, and starting from the
                    // first segment lets moveTo go backward as well as forward.
                    currentMask = maskingIt.next();
                }

                @Override
                public int getPosition() {
                    return pos;
                }

                @Override
                public int fill(byte[] buffer, int offset, int count) {
                    // The base fills up to count bytes; only the bytes it reports are masked,
                    // starting at the current pos.
                    int result = bbi.fill(buffer, offset, count);
                    // mask the filled bytes by looping through them and calling mask(b,pos)
                    for(int i = 0; i < result; ++i) {
                        // Masking in place keeps positions in step with next(), so mixing next()
                        // and fill() masks the same positions.
                        buffer[offset + i] = mask(buffer[offset + i], pos++);
                    }
                    return result;
                }

                @Override
                public int fill(byte[] buffer) {
                    return fill(buffer, 0, buffer.length);
                }
            };
        }

        /**
         * Only the full symbol iterator applies the mask; range and residue iterators throw
         * UnsupportedOperationException.
         */
        @Override
        public BulkByteIterator getSymbolIterator(int start, int end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BulkByteIterator getResidueIterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BulkByteIterator getResidueIterator(int start, int end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isLinear() {
            return base.isLinear();
        }
    }
}
