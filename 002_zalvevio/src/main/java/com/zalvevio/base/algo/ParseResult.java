/*
 * Collects everything one parse produces: a feature list per sequence id, a count of skipped lines
 * per filtered-out sequence, a finished flag and one ProblemReport per kind of recoverable
 * problem. GffLineParser and FeatureBuilder call the record methods during parsing, and the
 * getters afterwards expose the same live objects. cleanup is passed on to any stored feature list
 * that is itself Cleanupable.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ParseResult implements Cleanupable {
    /**
     * Keyed by sequence id; putFeatures replaces any list already stored under the same id.
     */
    private final Map<String, List<Feature>> featuresBySequence = new HashMap();
    /**
     * Incremented once per skipped line, so the value for an id is the number of its excluded
     * lines.
     */
    private final MapOfCounts<String> ignoredSequenceCounts = MapOfCounts.createEmpty();
    /**
     * Set only by markFinished and never cleared.
     */
    private boolean finished;

    /**
     * One report per kind of problem, each filled only by its matching record method.
     */
    private final ProblemReport invalidScores = new ProblemReport();
    private final ProblemReport invalidPhases = new ProblemReport();
    private final ProblemReport phaseOutOfRange = new ProblemReport();
    private final ProblemReport cdsMissingPhase = new ProblemReport();
    private final ProblemReport malformedAttributes = new ProblemReport();
    private final ProblemReport emptyIds = new ProblemReport();
    private final ProblemReport multipleNames = new ProblemReport();
    private final ProblemReport invalidCircular = new ProblemReport();
    private final ProblemReport booleanCircular = new ProblemReport();

    public ParseResult() {
    }

    public void putFeatures(String seqId, List<Feature> features) {
        this.featuresBySequence.put(seqId, features);
    }

    public int sequenceCount() {
        return this.featuresBySequence.size();
    }

    /**
     * An unmodifiable view of the keys, so it shows later putFeatures calls but cannot be used to
     * remove sequences.
     */
    public Set<String> getSequenceIds() {
        return Collections.unmodifiableSet(this.featuresBySequence.keySet());
    }

    /**
     * An unknown id yields an empty list rather than null, so callers can iterate without
     * checking.
     */
    public List<Feature> getFeatures(String seqId) {
        List result = (List) this.featuresBySequence.get(seqId);
        if (result == null) {
            result = Collections.emptyList();
        }

        return (List) result;
    }

    public void countIgnoredSequence(String seqId) {
        this.ignoredSequenceCounts.add(seqId, 1);
    }

    /**
     * Returns the live counts, not a copy.
     */
    public MapOfCounts<String> getIgnoredSequenceCounts() {
        return this.ignoredSequenceCounts;
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void recordInvalidScore(int lineNumber, String lineText) {
        this.invalidScores.record(lineNumber, lineText);
    }
    public ProblemReport getInvalidScores() { return this.invalidScores; }

    public void recordInvalidPhase(int lineNumber, String lineText) {
        this.invalidPhases.record(lineNumber, lineText);
    }
    public ProblemReport getInvalidPhases() {
        return this.invalidPhases;
    }

    public void recordPhaseOutOfRange(int lineNumber, String lineText) {
        this.phaseOutOfRange.record(lineNumber, lineText);
    }
    public ProblemReport getPhaseOutOfRange() {
        return this.phaseOutOfRange;
    }

    public void recordCdsMissingPhase(int lineNumber, String lineText) {
        this.cdsMissingPhase.record(lineNumber, lineText);
    }
    public ProblemReport getCdsMissingPhase() {
        return this.cdsMissingPhase;
    }

    public void recordMalformedAttribute(int lineNumber, String lineText) {
        this.malformedAttributes.record(lineNumber, lineText);
    }
    public ProblemReport getMalformedAttributes() {
        return this.malformedAttributes;
    }

    public void recordEmptyId(int lineNumber, String lineText) {
        this.emptyIds.record(lineNumber, lineText);
    }
    public ProblemReport getEmptyIds() {
        return this.emptyIds;
    }

    public void recordMultipleNames(int lineNumber, String lineText) {
        this.multipleNames.record(lineNumber, lineText);
    }
    public ProblemReport getMultipleNames() {
        return this.multipleNames;
    }

    public void recordInvalidCircular(int lineNumber, String lineText) {
        this.invalidCircular.record(lineNumber, lineText);
    }
    public ProblemReport getInvalidCircular() {
        return this.invalidCircular;
    }

    public void recordBooleanCircular(int lineNumber, String lineText) {
        this.booleanCircular.record(lineNumber, lineText);
    }
    public ProblemReport getBooleanCircular() {
        return this.booleanCircular;
    }

    @Override
    public void cleanup() {
        // Lists that do not implement Cleanupable are left as they are, and the map itself is not
        // cleared.
        Iterator iterator = this.featuresBySequence.values().iterator();

        while (iterator.hasNext()) {
            List featureList = (List) iterator.next();
            if (featureList instanceof Cleanupable) {
                ((Cleanupable) featureList).cleanup();
            }
        }

    }

    static final class ProblemReport {

        // Counts every problem but keeps only the first occurrence
        void record(int lineNumber, String lineText) {
            this.count ++;
            if (this.count == 1) {
                this.firstLine = lineNumber;
                this.firstText = lineText;
            }
        }

        /**
         * Check this before reading the first line or text, which hold their defaults when nothing
         * was recorded.
         */
        public boolean hasRecords() { return this.count != 0; }
        public int getCount() {
            return this.count;
        }

        public int getFirstLine() {
            return this.firstLine;
        }

        public String getFirstText() {
            return this.firstText;
        }

        private int count;
        private int firstLine;
        private String firstText;
    }
}
