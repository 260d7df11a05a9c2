/*
 * Wraps a variant cursor and merges runs of adjacent Snv and ReferenceSnv variants of one linkage
 * group into multi-nucleotide variants, passing every other variant through unchanged. Each pass
 * of findNext pulls one candidate from the source and hands it to processUnfinished. That method
 * either sends the candidate straight to the finished queue, extends or opens the run of its
 * linkage group, and closes every run the candidate can no longer reach. Closed runs are merged by
 * UnfinishedVariant.finish and join the finished queue, ordered by start and then end. A finished
 * item is released only when it starts before every open run.
 */
package com.zalvevio.api.clc.algorithms.variation.mnvconversion;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

public class MnvConversionCursor implements TrackCursor<Variant> {

    private TrackCursor<Variant> originalCursor;
    private VariantTracklet variantTracklet;
    private TrackItem<Variant> next = null;
    private Variant nextCandidate = null;
    /**
     * Merged and pass-through variants waiting to be released, ordered by start then end; items
     * equal in both keep no fixed order.
     */
    private final PriorityQueue<TrackItem<Variant>> finished = new PriorityQueue<TrackItem<Variant>>(11, new Comparator<TrackItem<Variant>>() {
        @Override
        public int compare(TrackItem<Variant> trackItem, TrackItem<Variant> trackItem1) {
            if(trackItem == null || trackItem1 == null){
                return 0;
            }
            int startdiff = trackItem.getStart() - trackItem1.getStart();
            return startdiff != 0 ? startdiff : trackItem.getEnd() - trackItem1.getEnd();
        }
    });

    /**
     * At most one open run per linkage group; a candidate can only extend the run of its own
     * group.
     */
    private final Map<LinkageGroup, UnfinishedVariant> unfinished = new HashMap<LinkageGroup, UnfinishedVariant>();
    private int minUnfinishedStart = Integer.MAX_VALUE; //how far back can we start checking an item in the cursor

    public MnvConversionCursor(TrackCursor<Variant> originalCursor, VariantTracklet variantTracklet) {
        this.originalCursor = originalCursor;
        this.variantTracklet = variantTracklet;
        findNext();
    }

    private void findNext() {
        // Loops until an item is ready or nothing is pending anywhere. Each pass consumes at most
        // one source item, so several passes may run before anything is released.
        while (next == null && (finished.size() > 0 || unfinished.size() > 0 || originalCursor.hasNext())) {
            // Once the source is empty the candidate stays null, which makes processUnfinished
            // close every open run and lets the loop drain.
            if (nextCandidate == null && originalCursor.hasNext()) {
                nextCandidate = originalCursor.next().get();
            }
            processUnfinished();

            TrackItem<Variant> first = finished.peek();
            // Example: with an open run starting at 10, a finished item at 8 is released but one
            // at 11 waits until that run closes. With no open run the bound is Integer.MAX_VALUE,
            // so the head is always released.
            if (first != null && first.get().getSequenceAlteration().getStart() < minUnfinishedStart) {
                next = finished.poll();
            }
        }
    }

    private void addToFinished(final Variant v) {
        TrackItem<Variant> trackItem = new TrackItem<Variant>() {
            @Override
            public Variant get() {
                return v;
            }

            @Override
            public int getStart() {
                return v.getSequenceAlteration().getStart();
            }

            @Override
            public int getEnd() {
                return v.getSequenceAlteration().getEnd();
            }

            @Override
            public Tracklet<Variant> getTracklet() {
                return variantTracklet;
            }
        };
        finished.add(trackItem);
    }

    private void processUnfinished() {

        // Only Snv and ReferenceSnv candidates can join a run. Any other candidate goes to the
        // finished queue, and the method returns before closing runs or recomputing
        // minUnfinishedStart, which both stay as they were.
        if (nextCandidate != null && !(nextCandidate.getSequenceAlteration() instanceof Snv) && !(nextCandidate.getSequenceAlteration() instanceof ReferenceSnv)) {
            //If we cant merge this variant directly, just move it to "finished"
            addToFinished(nextCandidate);
            nextCandidate = null;
            return;
        }

        // Keys are collected and removed after the loop, since removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<LinkageGroup> toRemove = new ArrayList<LinkageGroup>();
        for (Map.Entry<LinkageGroup, UnfinishedVariant> entry : unfinished.entrySet()) {
            UnfinishedVariant uv = entry.getValue();
            // A run is closed when the candidate starts past its end, whatever the candidate's
            // linkage group, or when there is no candidate because the source is exhausted.
            if (nextCandidate == null || nextCandidate.getSequenceAlteration().getStart() > uv.getEnd()) { //the candidate can no longer extend this variant
                for (Variant v : uv.finish()) {
                    addToFinished(v);
                }
                toRemove.add(uv.getLinkageGroup());
            }
        }
        for (LinkageGroup lg : toRemove) {
            unfinished.remove(lg);
        }

        if (nextCandidate != null) {
            UnfinishedVariant uv = unfinished.get(nextCandidate.getLinkageGroup());
            // No open run for this group, including one just closed above, so the candidate starts
            // a new run.
            if (uv == null) {
                unfinished.put(nextCandidate.getLinkageGroup(), new UnfinishedVariant(nextCandidate));
            } else if (nextCandidate.getSequenceAlteration().getStart() < uv.getEnd()) {
                addToFinished(nextCandidate);
            } else if (nextCandidate.getSequenceAlteration().getStart() == uv.getEnd()) {
                uv.add(nextCandidate);
            } else {
                unfinished.put(nextCandidate.getLinkageGroup(), new UnfinishedVariant(nextCandidate));
            }
        }
        // Recomputed from scratch because runs may have been closed, opened or extended above; it
        // stays Integer.MAX_VALUE when no run is open.
        minUnfinishedStart = Integer.MAX_VALUE;
        for (UnfinishedVariant uv : unfinished.values()) {
            if (uv.getStart() < minUnfinishedStart) {
                minUnfinishedStart = uv.getStart();
            }
        }
        // The candidate is always consumed here, so findNext pulls a fresh one on its next pass.
        nextCandidate = null;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public TrackItem<Variant> next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        TrackItem<Variant> old = next;
        // Cleared before findNext, whose loop only runs while next is null.
        next = null;
        findNext();
        return old;
    }

    @Override
    public void close() {
        originalCursor.close();
    }

    /**
     * An open run of variants from one linkage group, in input order, each added variant starting
     * at the previous end. The field start is fixed by the first variant, and end follows the last
     * one added.
     */
    class UnfinishedVariant {
        List<Variant> variants = new ArrayList<Variant>(); //assumes order
        int start;
        int end;

        public UnfinishedVariant(Variant v) {
            variants.add(v);
            start = v.getSequenceAlteration().getStart();
            end = v.getSequenceAlteration().getEnd();
        }

        public LinkageGroup getLinkageGroup() {
            return variants.get(0).getLinkageGroup();
        }

        public void add(Variant v) {
            // The run's group is that of its first variant; a variant from another group is
            // rejected with IllegalArgumentException.
            if (!getLinkageGroup().equals(v.getLinkageGroup())) {
                throw new IllegalArgumentException("variants in one UnfinishedVariant must be of same linkage group");
            }
            variants.add(v);
            end = v.getSequenceAlteration().getEnd();
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public List<Variant> finish() {
            // A lone variant is returned as it is, with no merged object built.
            if(variants.size()==1){
                return variants;
            }
            List<Variant> result = new ArrayList<Variant>();

            List<Variant> referenceStart = new ArrayList<Variant>();
            List<Variant> characterChanges = new ArrayList<Variant>();
            List<Variant> referenceEnd = new ArrayList<Variant>();

            //locate region that had non-reference variants (in middle)
            int current = 0;
            // Splits the run into a leading block of reference alterations, a trailing block of
            // ReferenceSnv scanned from the back, and the middle between them. The bound
            // lastNonRef >= current keeps an all-reference run from being counted twice.
            while (current < variants.size() && variants.get(current).getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                referenceStart.add(variants.get(current));
                current += 1;
            }
            int lastNonRef = variants.size() - 1;
            // The backward scan leaves referenceEnd in reverse positional order, so its first
            // element is the last by position.
            while (lastNonRef >= current && variants.get(lastNonRef).getSequenceAlteration() instanceof ReferenceSnv) {
                referenceEnd.add(variants.get(lastNonRef));
                lastNonRef -= 1;
            }
            for (int k = current; k <= lastNonRef; k++) {
                characterChanges.add(variants.get(k));
            }

            //handle reference block at start
            if (referenceStart.size() > 1) {
                int start = referenceStart.get(0).getSequenceAlteration().getStart();
                int end = referenceStart.get(referenceStart.size() - 1).getSequenceAlteration().getEnd();
                byte[] symbols = new byte[end - start];
                for (Variant v : referenceStart) {
                    int at = v.getSequenceAlteration().getStart() - start;
                    symbols[at] = ((ReferenceSnv) v.getSequenceAlteration()).getReferenceSymbol();
                }
                ReferenceMnv referenceMnv = new ReferenceMnv(start, symbols);
                MappingVariant var = new MappingVariant(referenceMnv, referenceStart.get(0).getLinkageGroup());
                addProperties(var, referenceStart);
                result.add(var);
            } else {
                result.addAll(referenceStart);
            }

            //handle reference block at end
            if (referenceEnd.size() > 1) {
                // Start comes from the last element and end from the first because referenceEnd is
                // reversed.
                int start = referenceEnd.get(referenceEnd.size() - 1).getSequenceAlteration().getStart();
                int end = referenceEnd.get(0).getSequenceAlteration().getEnd();
                byte[] symbols = new byte[end - start];
                for (Variant v : referenceEnd) {
                    int at = v.getSequenceAlteration().getStart() - start;
                    symbols[at] = ((ReferenceSnv) v.getSequenceAlteration()).getReferenceSymbol();
                }
                ReferenceMnv referenceMnv = new ReferenceMnv(start, symbols);
                MappingVariant var = new MappingVariant(referenceMnv, referenceEnd.get(0).getLinkageGroup());
                addProperties(var, referenceEnd);
                result.add(var);
            } else {
                result.addAll(referenceEnd);
            }

            //merge middle
            if (characterChanges.size() > 1) {
                int start = characterChanges.get(0).getSequenceAlteration().getStart();
                int end = characterChanges.get(characterChanges.size() - 1).getSequenceAlteration().getEnd();
                byte[] refSymbols = new byte[end - start];
                byte[] altSymbols = new byte[end - start];
                for (Variant v : characterChanges) {
                    int at = v.getSequenceAlteration().getStart() - start;
                    refSymbols[at] = v.getSequenceAlteration().getReferenceSymbols()[0];
                    altSymbols[at] = v.getSequenceAlteration().getAlternativeSymbols()[0];
                }
                Mnv mnv = new Mnv(start, altSymbols, refSymbols);
                MappingVariant var = new MappingVariant(mnv, characterChanges.get(0).getLinkageGroup());
                addProperties(var, characterChanges);
                result.add(var);
            } else {
                result.addAll(characterChanges);
            }

            // Blocks are added in the order reference start, reference end, middle, not by
            // position; the finished queue re-sorts them by start. Example: reference at 10,
            // changes at 11 and 12, reference at 13 give the two single references plus one Mnv
            // starting at 11.
            return result;
        }

        /**
         * Add properties to a merged version of variants (MnvConversion)
         * @param var    the new variant, representing a merged set of variants
         * @param merged the source variants
         */
        private void addProperties(MappingVariant var, List<Variant> merged) {
            // Count, coverage, frequency, probability, strand counts and average quality come from
            // the first source variant only, which must be a MappingVariant or the cast throws
            // ClassCastException.
            var.setCount(((MappingVariant) merged.get(0)).getCount());
            var.setCoverage(((MappingVariant) merged.get(0)).getCoverage());
            var.setFrequency(((MappingVariant) merged.get(0)).getFrequency());
            var.setProbability(((MappingVariant) merged.get(0)).getProbability());
            var.setForwardCount(((MappingVariant) merged.get(0)).getForwardCount());
            var.setReverseCount(((MappingVariant) merged.get(0)).getReverseCount());
            var.setAverageQuality(((MappingVariant) merged.get(0)).getAverageQuality());

            // Annotation values are gathered per key over all sources, with the HashSet dropping
            // repeated values. They are added to the merged variant after the loop.
            Map<Object, Set<Object>> annotations = new HashMap<Object, Set<Object>>();
            Zygosity zygosity = Zygosity.Unknown;
            for (Variant v : merged) {
                NoRemovalIterator annotationIterator = v.getAnnotationIterator();
                Set<Object> values;
                while (annotationIterator.hasNext()) {
                    ClcKeyValue pair = (ClcKeyValue) annotationIterator.next();
                    Object key = pair.getKey();
                    Object value = pair.getValue();
                    values = annotations.get(key);
                    if (values == null) {
                        values = new HashSet<Object>();
                        annotations.put(key, values);
                    }
                    values.add(value);
                }
                // Heterozygous in any source wins; otherwise Homozygous in any source; otherwise
                // Unknown. Example: Homozygous, Unknown, Heterozygous gives Heterozygous.
                if (v.getZygosity() == Zygosity.Heterozygous) {
                    zygosity = Zygosity.Heterozygous;
                } else if (zygosity == Zygosity.Unknown && v.getZygosity() == Zygosity.Homozygous) {
                    zygosity = Zygosity.Homozygous;
                }
                // Every source's cross-references are passed on as they come; none are
                // deduplicated here.
                Iterator<String> dbxrefIterator = v.getDbXrefs().iterator();
                while (dbxrefIterator.hasNext()) {
                    var.addDbXref(dbxrefIterator.next());
                }
            }
            for (Map.Entry<Object, Set<Object>> pair : annotations.entrySet()) {
                for (Object o : pair.getValue()) {
                    var.addAnnotation(pair.getKey(), o);
                }
            }
            var.setZygosity(zygosity);
        }
    }
}
