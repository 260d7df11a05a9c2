/*
 * Merges runs of adjacent single-base variants from a start-sorted source cursor into multi-base
 * variants, passes every other variant through unchanged, and re-emits the results as a
 * start-sorted cursor. Each pulled variant either goes straight into the finished priority queue
 * or joins an UnfinishedVariant keyed by its linkage group. An open run is closed once a later SNV
 * or reference SNV starts past its end, or the source runs dry. It is then split into a reference
 * prefix, a reference suffix and a polymorphic middle. Queued items leave only when they start
 * before every still-open run, and the next output item is computed ahead and held in next.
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
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Transforms the SNVs, MNVs, and their reference variants from a cursor over some VariantTracklet
 * to a cursor over minimal set of MNVs and reference variants.
 * 
 * Requires that the cursor delivers variants in start-sorted order<br>
 * 
 * The MNV detection algorithm uses the fact that all variants with identical start positions
 * must directly follow each other when items are iterated in start order.
 *
 */
public class MnvConversionCursor implements TrackCursor<Variant> {

    private TrackCursor<Variant> originalCursor;
    /**
     * Reported as the tracklet of every item built by addToFinished.
     */
    private VariantTracklet variantTracklet;
    /**
     * Lookahead item handed out by next(); null means the cursor is exhausted, which is exactly
     * what hasNext reports.
     */
    private TrackItem<Variant> next = null;
    
    /**
     * Variant pulled from the source but not yet placed; processUnfinished consumes it and resets
     * it to null.
     */
    private Variant nextCandidate = null;
    /**
     * Ready output ordered by start, then end, so items that finish() or the pass-through add out
     * of order still come out sorted.
     */
    private final PriorityQueue<TrackItem<Variant>> finished = new PriorityQueue<TrackItem<Variant>>(11, new Comparator<TrackItem<Variant>>() {
        @Override
        public int compare(TrackItem<Variant> first, TrackItem<Variant> second) {
            if (first == null || second == null) {
                return 0;
            }
            int res = first.getStart() - second.getStart();
            if (res != 0) {
                return res;
            }
            return first.getEnd() - second.getEnd();
        };
    });
    /**
     * At most one open run per linkage group, since the map holds one UnfinishedVariant per key.
     */
    private final Map<LinkageGroup, UnfinishedVariant> unfinished = new HashMap<LinkageGroup, UnfinishedVariant>();
    /**
     * Smallest start among open runs, or Integer.MAX_VALUE when none; a queued item may only be
     * emitted if it starts before this, because an open run can still yield an item at its own
     * start.
     */
    private int minUnfinishedStart = Integer.MAX_VALUE;
    
    public MnvConversionCursor(TrackCursor<Variant> variationInfoCursor, VariantTracklet variantTracklet) {
        this.originalCursor = variationInfoCursor;
        this.variantTracklet = variantTracklet;
        // Priming the lookahead here makes hasNext valid before the first call to next.
        findNext();
    }

    private void findNext() {
        // Loops until an item is ready or the source, the queue and the open runs are all empty;
        // each pass pulls at most one source variant.
        while (next == null && (finished.size() > 0 || unfinished.size() > 0 || originalCursor.hasNext())) {
            if (nextCandidate == null && originalCursor.hasNext()) {
                nextCandidate = originalCursor.next().get();
            }
            processUnfinished();
            TrackItem<Variant> peek = finished.peek();
            // For example, with an open run starting at 10, a queued item starting at 12 is held
            // back while one starting at 9 is released.
            if (peek != null && peek.get().getSequenceAlteration().getStart() < minUnfinishedStart) {
                next = finished.poll();
            }
        }
    }
    
    /**
     * Wraps a variant in a TrackItem whose start and end are read from its sequence alteration on
     * each call and whose tracklet is the wrapped one.
     */
    private void addToFinished(final Variant variant) {
        TrackItem<Variant> item = new TrackItem<Variant>() {
            public Variant get() {
                return variant;
            };
            @Override
            public int getStart() {
                return variant.getSequenceAlteration().getStart();
            };
            @Override
            public int getEnd() {
                return variant.getSequenceAlteration().getEnd();
            };
            @Override
            public Tracklet<Variant> getTracklet() {
                return variantTracklet;
            };
        };
        finished.add(item);
    }
    
    private void processUnfinished() {
        // The early return skips the flush below, so open runs are only closed when an SNV or
        // reference SNV arrives or when the source is exhausted and the candidate is null.
        if (nextCandidate != null && !(nextCandidate.getSequenceAlteration() instanceof Snv) && !(nextCandidate.getSequenceAlteration() instanceof ReferenceSnv)) {
            // neither a SNV nor a reference SNV, next variant in cursor does not link to any variant in unfinished
            // -> just pass it through to finished
            addToFinished(nextCandidate);
            nextCandidate = null;
            return;
        }
        List<LinkageGroup> finishedGroups = new ArrayList<LinkageGroup>();
        // Closes every run the candidate cannot reach: a run stays open while the candidate starts
        // at or before its end, and with no candidate left every run is closed. A run with end 12
        // stays open for a candidate starting at 12 but is closed by one starting at 13.
        for (Map.Entry<LinkageGroup, UnfinishedVariant> entry : unfinished.entrySet()) {
            UnfinishedVariant uv = entry.getValue();
            if (nextCandidate != null && nextCandidate.getSequenceAlteration().getStart() <= uv.getEnd()) {
                // variant in cursor links to uv by adjacency or overlap AND
                // variant in cursor may potentially be added to uv or (if disjoint) overlap another variant added to uv
                continue;
            }
            List<Variant> fv = uv.finish();
            for (Variant v : fv) {
                addToFinished(v);
            }
            finishedGroups.add(uv.getLinkageGroup());
        }
        // Removal waits until after the loop because removing from the map while iterating its
        // entry set would break that iteration.
        for (LinkageGroup lg : finishedGroups) {
            unfinished.remove(lg);
        }
        if (nextCandidate != null) {
            // Every run left in the map now has an end at or past the candidate's start, so for a
            // run of the same group only overlap or adjacency remain; the last branch is in
            // practice reached only when the group has no open run.
            UnfinishedVariant uv = unfinished.get(nextCandidate.getLinkageGroup());
            if (uv != null && nextCandidate.getSequenceAlteration().getStart() < uv.getEnd()) {
                // same linkage group and variant in cursor overlaps -> cannot be added to MNV
                addToFinished(nextCandidate);
            } else if (uv != null && nextCandidate.getSequenceAlteration().getStart() == uv.getEnd()) {
                // same linkage group and variant in cursor is adjacent to uv -> adjacent variants may be added to MNV
                uv.add(nextCandidate);
            } else {
                // either no unfinished variant in same linkage group
                // or same linkage group, but variant of cursor is disjoint to uv -> variant of cursor may overlap some variant later
                unfinished.put(nextCandidate.getLinkageGroup(), new UnfinishedVariant(nextCandidate));
            }
        }
        // Recomputed from scratch because runs may have been both closed and created above.
        minUnfinishedStart = Integer.MAX_VALUE;
        for (UnfinishedVariant uv : unfinished.values()) {
            if (uv.getStart() < minUnfinishedStart) {
                minUnfinishedStart = uv.getStart();
            }
        }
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
        // The lookahead is advanced before returning so hasNext already reflects the item after
        // this one.
        TrackItem<Variant> res = next;
        next = null;
        findNext();
        return res;
    }

    @Override
    public void close() {
        originalCursor.close();
    }
    
    /**
     * Run of adjacent variants of one linkage group in source order; start is fixed by the first
     * variant and end follows the last one added.
     */
    class UnfinishedVariant {
        
        List<Variant> variants = new ArrayList<Variant>();
        int start;
        int end;
        
        public UnfinishedVariant(Variant variant) {
            variants.add(variant);
            start = variant.getSequenceAlteration().getStart();
            end = variant.getSequenceAlteration().getEnd();
        }
        
        public LinkageGroup getLinkageGroup() {
            return variants.get(0).getLinkageGroup();
        }
        
        public void add(Variant variant) {
            // Keeps the rule that every member shares the first member's linkage group, which
            // getLinkageGroup relies on.
            if (!getLinkageGroup().equals(variant.getLinkageGroup())) {
                throw new IllegalArgumentException("variants in one UnfinishedVariant must be of same linkage group");
            }
            variants.add(variant);
            end = variant.getSequenceAlteration().getEnd();
        }
        
        public int getStart() {
            return start;
        }
        
        public int getEnd() {
            return end;
        }
        
        /**
         * Splits the run into up to three results: a leading block of reference alterations, a
         * trailing block of reference SNVs, and the polymorphic middle. A block of two or more
         * becomes one merged variant; a single member is returned unchanged. For reference SNVs at
         * 10, 11 and 14 and SNVs at 12 and 13, this yields a reference MNV starting at 10, the
         * reference SNV at 14 and an MNV starting at 12, in that order, and the finished queue
         * restores start order.
         */
        public List<Variant> finish() {
            if (variants.size() == 1) {
                // A lone variant is returned as the run's own list, without building new objects.
                return variants;
            }
            List<Variant> res = new ArrayList<Variant>();
            List<Variant> commonPrefix = new ArrayList<Variant>();
            List<Variant> polymorphism = new ArrayList<Variant>();
            List<Variant> commonSuffix = new ArrayList<Variant>();
            int cpIndex;
            
            // step 1: identify common prefix
            for (cpIndex = 0; cpIndex < variants.size(); cpIndex++) {
                Variant v = variants.get(cpIndex);
                if (!(v.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
                    break;
                }
                commonPrefix.add(v);
            }
            
            // step 2: identify common suffix
            int csIndex;
            // Stops at cpIndex so prefix and suffix never share a member; if the whole run is
            // reference, the suffix and the middle both stay empty.
            for (csIndex = variants.size() - 1; csIndex >= cpIndex; csIndex--) {
                Variant v = variants.get(csIndex);
                if (!(v.getSequenceAlteration() instanceof ReferenceSnv)) {
                    break;
                }
                // Collected back to front, so the suffix list runs in descending position order.
                commonSuffix.add(v);
            }
            
            // step 3: get polymorphic region
            for (int i = cpIndex; i <= csIndex; i++) {
                polymorphism.add(variants.get(i));
            }

            
            if (commonPrefix.size() <= 1) {
                res.addAll(commonPrefix);
            } else {
                // create common prefix ReferenceMnv
                int startRefPos = commonPrefix.get(0).getSequenceAlteration().getStart();
                int endRefPos = commonPrefix.get(commonPrefix.size() - 1).getSequenceAlteration().getEnd();
                byte[] cpReferenceSymbols = new byte[endRefPos - startRefPos];
                for (Variant v : commonPrefix) {
                    cpReferenceSymbols[v.getSequenceAlteration().getStart() - startRefPos] = ((ReferenceSnv)
                            v.getSequenceAlteration()).getReferenceSymbol();
                }
                SequenceAlteration sa = new ReferenceMnv(startRefPos, cpReferenceSymbols);
                MappingVariant resVariant = new MappingVariant(sa, commonPrefix.get(0).getLinkageGroup());
                addProperties(resVariant, commonPrefix);
                res.add(resVariant);
            }
            
            if (commonSuffix.size() <= 1) {
                res.addAll(commonSuffix);
            } else {
                // create common suffix ReferenceMnv
                int startRefPos = commonSuffix.get(commonSuffix.size() - 1).getSequenceAlteration().getStart();
                int endRefPos = commonSuffix.get(0).getSequenceAlteration().getEnd();
                byte[] csReferenceSymbols = new byte[endRefPos - startRefPos];
                for (Variant v : commonSuffix) {
                    csReferenceSymbols[v.getSequenceAlteration().getStart() - startRefPos] = ((ReferenceSnv)
                            v.getSequenceAlteration()).getReferenceSymbol();
                }
                SequenceAlteration sa = new ReferenceMnv(startRefPos, csReferenceSymbols);
                MappingVariant resVariant = new MappingVariant(sa, commonSuffix.get(0).getLinkageGroup());
                addProperties(resVariant, commonSuffix);
                res.add(resVariant);
            }

            if (polymorphism.size() <= 1) {
                res.addAll(polymorphism);
            } else {
                // create MNV for polymorphism
                int startRefPos = polymorphism.get(0).getSequenceAlteration().getStart();
                int endRefPos = polymorphism.get(polymorphism.size() - 1).getSequenceAlteration().getEnd();
                byte[] pReferenceSymbols = new byte[endRefPos - startRefPos];
                byte[] pAlternativeSymbols = new byte[endRefPos - startRefPos];
                for (Variant v : polymorphism) {
                    // Only the first reference and first alternative symbol of each member are
                    // used, one per position.
                    pReferenceSymbols[v.getSequenceAlteration().getStart() - startRefPos] = v
                            .getSequenceAlteration().getReferenceSymbols()[0];
                    pAlternativeSymbols[v.getSequenceAlteration().getStart() - startRefPos] = v
                            .getSequenceAlteration().getAlternativeSymbols()[0];
                }
                // The Mnv constructor receives the alternative symbols before the reference
                // symbols.
                SequenceAlteration sa = new Mnv(startRefPos, pAlternativeSymbols, pReferenceSymbols);
                MappingVariant resVariant = new MappingVariant(sa, polymorphism.get(0).getLinkageGroup());
                addProperties(resVariant, polymorphism);
                res.add(resVariant);
            }
            
            return res;
        }

        /**
         * Scalar statistics are copied from the first source variant only, which must be a
         * MappingVariant for the casts to succeed; annotations, zygosity and database
         * cross-references are gathered from every source.
         */
        private void addProperties(MappingVariant resVariant, List<Variant> sourceVariants) {
            resVariant.setCount(((MappingVariant) sourceVariants.get(0)).getCount());
            resVariant.setCoverage(((MappingVariant) sourceVariants.get(0)).getCoverage());
            resVariant.setFrequency(((MappingVariant) sourceVariants.get(0)).getFrequency());
            resVariant.setProbability(((MappingVariant) sourceVariants.get(0)).getProbability());
            resVariant.setForwardCount(((MappingVariant) sourceVariants.get(0)).getForwardCount());
            resVariant.setReverseCount(((MappingVariant) sourceVariants.get(0)).getReverseCount());
            resVariant.setAverageQuality(((MappingVariant) sourceVariants.get(0)).getAverageQuality());
            // Values are collected per key in sets so a value repeated across members is added
            // only once.
            Map<Object, Set<Object>> annotations = new HashMap<Object, Set<Object>>();
            Zygosity zygosity = Zygosity.Unknown;
            for (Variant v : sourceVariants) {
                final NoRemovalIterator<ClcKeyValue> annotationIterator = v.getAnnotationIterator();
                while (annotationIterator.hasNext()) {
                    ClcKeyValue annotation = annotationIterator.next();
                    Object key = annotation.getKey();
                    Object value = annotation.getValue();
                    Set<Object> valueSet = annotations.get(key);
                    if (valueSet == null) {
                        valueSet = new HashSet<Object>();
                        annotations.put(key, valueSet);
                    }
                    valueSet.add(value);
                }
                // Zygosity resolves to Heterozygous if any member is heterozygous, otherwise
                // Homozygous if any member is homozygous, otherwise Unknown.
                if (v.getZygosity() == Zygosity.Heterozygous) {
                    zygosity = Zygosity.Heterozygous;
                } else if (zygosity == Zygosity.Unknown && v.getZygosity() == Zygosity.Homozygous) {
                    zygosity = Zygosity.Homozygous;
                }
                final Set<String> dbXrefs = v.getDbXrefs();
                for (String dbXref : dbXrefs) {
                    resVariant.addDbXref(dbXref);
                }
            }
            for (Map.Entry<Object, Set<Object>> entry : annotations.entrySet()) {
                for (Object value : entry.getValue()) {
                    resVariant.addAnnotation(entry.getKey(), value);
                }
            }
            resVariant.setZygosity(zygosity);
        }
    }

}
