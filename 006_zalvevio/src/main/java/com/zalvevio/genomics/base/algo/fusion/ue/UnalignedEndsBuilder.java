/*
 * Collects unaligned-end read sequences and the breakpoints they belong to, then turns both into
 * one UnalignedEnds result. Callers add each sequence and call issueIndexFor for its breakpoint
 * key in the same order, so that index i ties the i-th sequence to a breakpoint. Breakpoint
 * builders are created through the inherited addBreakPointIfNotExists, and transcripts can only be
 * recorded on a builder that already exists. finish completes the sequence list and every builder,
 * drops builders that finish as discarded, maps each index to its breakpoint, and gathers
 * breakpoints never indexed as unused, together with gene names reported as lacking transcripts.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointBuilder;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointKey;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.FusionsAndUnalignedEndsBuilderCommon;
import com.zalvevio.genomics.base.algo.fusion.fusion.SequenceComplexityEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class UnalignedEndsBuilder extends FusionsAndUnalignedEndsBuilderCommon {
    private final SequenceListBuilder sequenceListBuilder;

    /**
     * Keeps issue order and repeats, so list position equals the index handed out; a key issued
     * twice holds two positions.
     */
    private final List<BreakPointKey> indexedKeys;
    /**
     * Same keys as indexedKeys without order or repeats, for quick "was this key ever indexed"
     * checks.
     */
    private final Set<BreakPointKey> indexedKeysSet;
    /**
     * Insertion-ordered, so gene names stay in first-reported order and repeats are dropped.
     */
    private final Set<String> geneNamesMissingTranscripts;

    public UnalignedEndsBuilder(Optional<SequenceComplexityEvaluator> complexityEvaluator) {
        super(complexityEvaluator);
        this.sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        this.indexedKeys = new ArrayList<>();
        this.indexedKeysSet = new HashSet<>();
        this.geneNamesMissingTranscripts = new LinkedHashSet<>();
    }

    public void addUnalignedEndSequence(BasicSequence unalignedEndSequence) {
        sequenceListBuilder.addSequence(unalignedEndSequence);
    }

    /**
     * Returns the index which this breakpoint will get in the indexed breakpoint map from index to breakpoint.
     * This requires that each want a specific index must call {@link #issueIndexFor(BreakPointKey)} in the same
     * sequence as the corresponding unaligned end sequeces is passed to {@link #addUnalignedEndSequence(BasicSequence)}.
     */
    public int issueIndexFor(BreakPointKey key) {
        indexedKeysSet.add(key);
        indexedKeys.add(key);
        // Each call appends, so the new key's index is the old size: after two earlier calls this
        // returns 2, even when the key was issued before.
        final int indexOfNewlyAdded = indexedKeys.size() - 1;
        return indexOfNewlyAdded;
    }

    /**
     * Creates the builder that recordBaseTranscript and recordOverlappingTranscript look up, so it
     * must run before either of them for the same key.
     */
    public void addBaseBreakPointIfNotExists(BreakPointKey key, int breakPoint, TrackItem<Feature> feature, BreakPointPosition breakPointPosition) {
        addBreakPointIfNotExists(key, breakPoint, feature, breakPointPosition);
    }

    @Override
    public Set<BreakPointKey> removeUnusedBreakPoints() {
        Set<BreakPointKey> unusedKeys = super.removeUnusedBreakPoints();

        // An indexed key among the removed ones would leave its index pointing at no breakpoint in
        // finish, so this is treated as a broken call order and fails.
        for (BreakPointKey key : unusedKeys) {
            if (indexedKeysSet.contains(key)) {
                throw new IllegalStateException("Tried to remove breakpoint that is already in use " + key);
            }
        }

        return unusedKeys;
    }

    public void recordBaseTranscript(BreakPointKey key, Transcript ts) {
        BreakPointBuilder bpb = getExpectExists(key);
        bpb.addTranscript(ts);
    }

    public void recordOverlappingTranscript(BreakPointKey unalignedEndBreakPointKey, Transcript ts) {
        BreakPointBuilder bpb = getExpectExists(unalignedEndBreakPointKey);
        bpb.addOverlappingTranscript(ts);
    }

    /**
     * Records exactly as recordBaseTranscript does, with the same requirement that the key's
     * builder exists.
     */
    public void recordBaseTranscriptAlsoAt(BreakPointKey key, Transcript ts) {
        recordBaseTranscript(key, ts);
    }


    public void recordMissingTranscript(String geneName) {
        geneNamesMissingTranscripts.add(geneName);
    }

    public UnalignedEnds finish() {
        // The sequence list is finished here, so sequences added after finish are not in the
        // result.
        final SequenceList sequenceList = sequenceListBuilder.finish();

        Map<BreakPointKey, BreakPoint> keyToBreakPoint = buildBreakPoints();
        // Uses only breakpoints that survived buildBreakPoints; an indexed key whose builder was
        // discarded looks up null for its index.
        Map<Integer, BreakPoint> indexedBaseBreakPoints = buildIndexedBaseBreakPoints(keyToBreakPoint);
        // Unused means finished, not discarded and never issued an index.
        Collection<BreakPoint> unusedBreakPoints = selectUnusedBreakPoints(keyToBreakPoint);

        UnalignedEnds unalignedEnds = new UnalignedEnds(sequenceList, indexedBaseBreakPoints, unusedBreakPoints, geneNamesMissingTranscripts);
        return unalignedEnds;
    }


    private Map<BreakPointKey, BreakPoint> buildBreakPoints() {
        Map<BreakPointKey, BreakPoint> result = new HashMap<>(getKeyToBaseBreakPointBuilder().size());
        for (Map.Entry<BreakPointKey, BreakPointBuilder> entry : getKeyToBaseBreakPointBuilder().entrySet()) {
            BreakPointKey key = entry.getKey();
            BreakPointBuilder builder = entry.getValue();
            BreakPoint breakPoint = builder.finish();
            // Identity comparison with the sentinel; builders returning it are left out of every
            // later map.
            if (breakPoint != BreakPointBuilder.DISCARD_BREAKPOINT) {
                result.put(key, breakPoint);
            }
        }

        return result;
    }

    private Map<Integer, BreakPoint> buildIndexedBaseBreakPoints(Map<BreakPointKey, BreakPoint> keyToBreakPoint) {
        Map<Integer, BreakPoint> result = CreateMap.of();
        // For indexedKeys [A, B, A] this yields {0: A's breakpoint, 1: B's, 2: A's again}, one
        // entry per issued index.
        for (int index = 0; index < indexedKeys.size(); index++) {
            BreakPointKey key = indexedKeys.get(index);
            BreakPoint bp = keyToBreakPoint.get(key);
            result.put(index, bp);
        }
        return result;
    }

    private Map<BreakPointKey, BreakPointBuilder> getKeyToBaseBreakPointBuilder() {
        return keyToBreakPointBuilder;
    }

    private Collection<BreakPoint> selectUnusedBreakPoints(Map<BreakPointKey, BreakPoint> keyToBreakPoint) {
        Collection<BreakPoint> result = new ArrayList<>();
        for (Map.Entry<BreakPointKey, BreakPoint> entry : keyToBreakPoint.entrySet()) {
            BreakPointKey key = entry.getKey();
            if (!indexedKeysSet.contains(key)) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Throws IllegalStateException when no builder exists for the key, rather than creating one,
     * so transcript recording needs the builder added first.
     */
    private BreakPointBuilder getExpectExists(BreakPointKey key) {
        BreakPointBuilder bpb = getKeyToBaseBreakPointBuilder().get(key);
        if (bpb == null) {
            throw new IllegalStateException("Expected there to already be a breakpoint builder for " + key);
        }
        return bpb;
    }
}
