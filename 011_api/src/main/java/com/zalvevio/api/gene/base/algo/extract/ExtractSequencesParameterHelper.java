/*
 * Declares a fixed set of boolean read filters for an algorithm and exposes each one through a
 * typed getter and setter. Field initializers build one top-level group and five child groups
 * before the constructor body runs, so each key can be placed in its group as it is created. The
 * constructor then registers twelve keys against the given owner. addToKeyContainer hands all
 * twelve keys to a container, and each accessor reads or writes the current value through the
 * key's get and put.
 */
package com.zalvevio.api.gene.base.algo.extract;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

/**
 * Helper group for parameters for extracting sequences from mappings
 */
public class ExtractSequencesParameterHelper {
    /**
     * This field must stay declared first. The child-group initializers below call
     * getFilteringGroup, and Java runs field initializers in textual order, so moving this line
     * later would hand them null.
     */
    private final ParameterGroup filteringGroup = ParameterGroup.topLevel("reads-filtering", "Specify reads to be included");
    /**
     * Each of the five child groups hangs under the filtering group, and each key in the
     * constructor is placed in one of these children, never in the top-level group itself.
     */
    private final ParameterGroup pairedStatusGroup = ParameterGroup.childOf(getFilteringGroup(), "Paired status");
    private final ParameterGroup matchSpecificityGroup = ParameterGroup.childOf(getFilteringGroup(), "Match specificity");
    private final ParameterGroup alignmentQualityGroup = ParameterGroup.childOf(getFilteringGroup(), "Alignment quality");
    private final ParameterGroup splicedStatusGroup = ParameterGroup.childOf(getFilteringGroup(), "Spliced status");
    private final ParameterGroup orientationGroup = ParameterGroup.childOf(getFilteringGroup(), "Orientation");
    private final BooleanKey unique;
    private final BooleanKey multi;
    private final BooleanKey perfect;
    private final BooleanKey nonPerfect;
    private final BooleanKey spliced;
    private final BooleanKey nonSpliced;
    private final BooleanKey paired;
    private final BooleanKey brokenPair;
    private final BooleanKey single;
    private final BooleanKey includeOnlyMatchingReadPairs;
    private final BooleanKey forward;
    private final BooleanKey reverse;

    public ExtractSequencesParameterHelper(AlgoParametersInterpreter owner) {
        // Every key uses the same builder chain: owner and id, default, label, description, group,
        // then done. Eleven of the twelve keys default to true; only the matching-read-pair key
        // below starts as false.
        this.unique = Keys.newBooleanKey(owner, "specific").defaultsTo(true).labelled("Include specific matches").describedAs("These are reads that have a single unique best alignment").inGroup(this.matchSpecificityGroup).done();
        this.multi = Keys.newBooleanKey(owner, "non-specific").defaultsTo(true).labelled("Include nonspecific matches").describedAs("These are reads that have multiple possible alignments that are equally good").inGroup(this.matchSpecificityGroup).done();
        this.perfect = Keys.newBooleanKey(owner, "perfect").defaultsTo(true).labelled("Include perfectly aligned reads").describedAs("These are reads that align perfectly with no gaps or mismatches").inGroup(this.alignmentQualityGroup).done();
        this.nonPerfect = Keys.newBooleanKey(owner, "non-perfect").defaultsTo(true).labelled("Include reads with less than perfect alignment").describedAs("These are reads whose alignment can include gaps and mismatches").inGroup(this.alignmentQualityGroup).done();
        this.spliced = Keys.newBooleanKey(owner, "spliced").defaultsTo(true).labelled("Include spliced reads").describedAs("These are reads that are across an intron").inGroup(this.splicedStatusGroup).done();
        this.nonSpliced = Keys.newBooleanKey(owner, "non-spliced").defaultsTo(true).labelled("Include nonspliced reads").describedAs("These are reads that are not across an intron").inGroup(this.splicedStatusGroup).done();
        // The paired, broken and single keys, plus the matching-read option below, all go in the
        // paired-status group. That makes it the largest group with four keys, while each other
        // group holds two.
        this.paired = Keys.newBooleanKey(owner, "paired").defaultsTo(true).labelled("Include intact paired reads").describedAs("These are reads where both reads from a pair could be aligned within the required distance and with the correct orientation").inGroup(this.pairedStatusGroup).done();
        this.brokenPair = Keys.newBooleanKey(owner, "broken").defaultsTo(true).labelled("Include reads from broken pairs").describedAs("These are reads where one of the reads in a pair could not be aligned within the required distance or with the correct orientation").inGroup(this.pairedStatusGroup).done();
        this.single = Keys.newBooleanKey(owner, "single").defaultsTo(true).labelled("Include single reads").describedAs("Include reads that were aligned without paired information").inGroup(this.pairedStatusGroup).done();
        // This is the one key that defaults to false. Per its description, when only one read of a
        // pair meets the criteria, that read alone is kept and treated as a broken pair.
        this.includeOnlyMatchingReadPairs = Keys.newBooleanKey(owner, "only-matching-read-pair").defaultsTo(false).labelled("Only include matching read(s) of read pairs").describedAs("If only the forward or reverse read of a read pair matches the criteria, then only include the matching read as a broken pair").inGroup(this.pairedStatusGroup).done();
        this.forward = Keys.newBooleanKey(owner, "forward").defaultsTo(true).labelled("Include forward reads").describedAs("These are reads that align in the forward direction").inGroup(this.orientationGroup).done();
        this.reverse = Keys.newBooleanKey(owner, "reverse").defaultsTo(true).labelled("Include reverse reads").describedAs("These are reads that align in the reverse direction").inGroup(this.orientationGroup).done();
    }

    /**
     * Passes all twelve keys in one array, in creation order. A key added in the constructor
     * reaches the container only if it is also listed here.
     */
    public void addToKeyContainer(KeyContainer keys) {
        keys.addKeys(new Key[]{this.unique, this.multi, this.perfect, this.nonPerfect, this.spliced, this.nonSpliced, this.paired, this.brokenPair, this.single, this.includeOnlyMatchingReadPairs, this.forward, this.reverse});
    }


    /**
     * Returns the top-level group that parents all five child groups; the field initializers above
     * also call it.
     */
    public ParameterGroup getFilteringGroup() {
        return this.filteringGroup;
    }

    /**
     * Each accessor pair below wraps one key: the getter returns the key's current value via get,
     * and the setter stores a new one via put. Nothing here ties related flags together, so, for
     * example, unique and multi can both be set false.
     */
    public boolean isUniqueMatches() {
        return this.unique.get();
    }

    public void setUniqueMatches(boolean value) {
        this.unique.put(value);
    }

    public boolean isMultiMatches() {
        return this.multi.get();
    }

    public void setMultiMatches(boolean value) {
        this.multi.put(value);
    }

    public boolean isPerfectMatches() {
        return this.perfect.get();
    }

    public void setPerfectMatches(boolean value) {
        this.perfect.put(value);
    }

    public boolean isNonperfectMatches() {
        return this.nonPerfect.get();
    }

    public void setNonperfectMatches(boolean value) {
        this.nonPerfect.put(value);
    }

    /**
     * Reports only the intact-pair flag; broken pairs and single reads have their own keys, read
     * through isBrokenPairMatches and isSingleMatches.
     */
    public boolean isPairedMatches() {
        return this.paired.get();
    }

    public void setPairedMatches(boolean value) {
        this.paired.put(value);
    }

    public boolean isSplicedMatches() {
        return this.spliced.get();
    }

    public void setSplicedMatches(boolean value) {
        this.spliced.put(value);
    }

    public boolean isNonSplicedMatches() {
        return this.nonSpliced.get();
    }

    public void setNonSplicedMatches(boolean value) {
        this.nonSpliced.put(value);
    }

    public boolean isSingleMatches() {
        return this.single.get();
    }

    public void setSingleMatches(boolean value) {
        this.single.put(value);
    }

    public boolean isBrokenPairMatches() {
        return this.brokenPair.get();
    }

    public void setBrokenPairMatches(boolean value) {
        this.brokenPair.put(value);
    }

    /**
     * Returns false unless a value has been set, since this key alone defaults to false.
     */
    public boolean isOnlyMatchingReadPairs() {
        return this.includeOnlyMatchingReadPairs.get();
    }

    public void setOnlyMatchingReadPairs(boolean value) {
        this.includeOnlyMatchingReadPairs.put(value);
    }

    /**
     * Forward and reverse are independent flags in the orientation group, and setting both false
     * is not rejected here.
     */
    public boolean isForward() {
        return this.forward.get();
    }

    public void setForward(boolean value) {
        this.forward.put(value);
    }

    public boolean isReverse() {
        return this.reverse.get();
    }

    public void setReverse(boolean value) {
        this.reverse.put(value);
    }
}
