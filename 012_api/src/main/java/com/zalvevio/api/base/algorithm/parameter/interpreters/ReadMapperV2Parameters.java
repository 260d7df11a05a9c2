/*
 * Declares the read-mapper settings as typed keys. A fluent builder gives each key an option key,
 * a default, an optional range, a label, a description and a group, and binds it to this
 * interpreter. All keys are gathered in one KeyContainer that backs setToDefault, getKeys and
 * getKeyObjects, so a key not listed there is neither defaulted nor reported. Conflict resolution
 * is kept as a short-name string and mapped back to its enum by getConflictResolutionMode. History
 * entries record only the mismatch, insertion and deletion costs and the length and similarity
 * fractions.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReadMapperV2Parameters extends AlgoParametersInterpreter {

    /**
     * Top-level section with the id "mappingOptions"; the mapping keys are placed in its child
     * group below, not in this group directly.
     */
    private final ParameterGroup topMappingOptions = ParameterGroup.topLevel("mappingOptions", "Mapping options");

    private final ParameterGroup mappingGroup = ParameterGroup.childOf(topMappingOptions, "Mapping options");

    /**
     * Bounded to 1..3, which matches the three values named in the description; the default of 2
     * lies inside that range.
     */
    public final IntegerKey mismatchCost = Keys.newIntegerKey(this, "mismatchCost") 
            .withOptionKey("long-reads-match-cost")
            .defaultsTo(2)
            .minMax(1, 3)
            .labelled("Mismatch cost")
            .describedAs("Cost of creating a mismatch (1, 2, or 3).")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    public final IntegerKey insertCost = Keys.newIntegerKey(this, "insertCost")
            .withOptionKey("long-reads-insertion-cost")
            .defaultsTo(3)
            .minMax(1, 3)
            .labelled("Insertion cost")
            .describedAs("Cost of creating an insertion (1, 2, or 3).")
            .optional()
            .inGroup(mappingGroup)
            .done();

    public final IntegerKey deletionCost = Keys.newIntegerKey(this, "deletionCost")
            .withOptionKey("long-reads-deletion-cost")
            .defaultsTo(3)
            .minMax(1, 3)
            .labelled("Deletion cost")
            .describedAs("Cost of creating a deletion (1, 2, or 3).")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    /**
     * Range 0 to 1, with the two boolean arguments setting how the lower and upper bounds are
     * treated; the default of 0.5 asks for at least half the read to match.
     */
    public final DoubleKey lengthFraction = Keys.newDoubleKey(this, "lengthFraction")
            .withOptionKey("long-reads-length-fraction")
            .defaultsTo(0.5)
            .minMax(0.0, false, 1.0, true)
            .labelled("Length fraction")
            .describedAs("Minimum length fraction of a read that must match the reference sequence.")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    public final DoubleKey similarityFraction = Keys.newDoubleKey(this, "similarityFraction")
            .withOptionKey("long-reads-similarity-fraction")
            .defaultsTo(0.8)
            .minMax(0.0, false, 1.0, true)
            .labelled("Similarity fraction")
            .describedAs("Minimum fraction of similarity between read and reference sequence.")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    /**
     * toString returns the lower-case description, so printed values read "local" or "global"
     * rather than the constant names.
     */
    public enum AlignMode {
        LOCAL("local"),
        GLOBAL("global");

        public final String description;

        AlignMode(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
    
    public final EnumKey<AlignMode> alignmentMode = Keys.newEnumKey(this, "alignmentMode", AlignMode.class)
            .withOptionKey("long-reads-alignment-mode")
            .defaultsTo(AlignMode.LOCAL)
            .labelled("Alignment mode")
            .describedAs("Alignment mode can be \"local\" or \"global\"."
            + "For global end gaps are treated as mismatches and for local end gaps will not have additional cost.")
            .optional()
            .inGroup(mappingGroup)
            .done();

    /**
     * Like AlignMode, printed values come from the description ("ignore", "random"), not from the
     * constant names.
     */
    public enum RepeatMode {
        IGNORE("ignore"),
        RANDOM("random");
        
        public final String description;

        RepeatMode(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * RANDOM, the default, assigns a read with several matches to one of them at random; IGNORE
     * discards such reads.
     */
    public final EnumKey<RepeatMode> matchMode = Keys.newEnumKey(this, "matchMode", RepeatMode.class)
            .withOptionKey("match-mode")
            .defaultsTo(RepeatMode.RANDOM)
            .labelled("Match mode")
            .describedAs("Whether a read with more than one match is assigned randomly to a match region or discarded. Possible values: random and ignore.")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    /**
     * Placed in the hidden group, like the other internal keys below, so it stays out of the
     * visible mapping section.
     */
    public final BooleanKey conflictAnnotations = Keys.newBooleanKey(this, "conflictAnnotations")
            .withOptionKey("annotate-conflicts")
            .defaultsTo(false)
            .labelled("Add conflict annotations")
            .describedAs("Add conflict annotations to the assembly.")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();
    
    /**
     * Stored as the enum's short name rather than as the enum itself, so getConflictResolutionMode
     * must translate it back.
     */
    public final StringKey conflictResolutionMode = Keys.newStringKey(this, "conflictResolutionMode")
            .withOptionKey("conflict-resolution-mode")
            .defaultsTo(ConflictResolutionMode.VOTE_UNAMBIGUOUS.getShortName())
            .labelled("Conflict resolution")
            .describedAs("Conflict resolution possible values: Unknown nucleotide, Ambiguity nucleotides and Vote.")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final BooleanKey createReport = Keys.newBooleanKey(this, "createReport")
            .withOptionKey("create-report")
            .defaultsTo(true)
            .labelled("Create report")
            .describedAs("Create a summary report showing number of mapped reads etc.") 
            .optional()
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
    
    public final BooleanKey createSequenceList = Keys.newBooleanKey(this, "createSequenceList")
            .withOptionKey("create-sequence-list")
            .defaultsTo(false)
            .labelled("Create list of un-mapped reads")
            .describedAs("Create sequencelist containing reads that do not match the reference.")
            .optional()
            .inGroup(mappingGroup)
            .done();
    
    /**
     * Only a lower bound of 1 is given and the upper bound is null.
     */
    public final IntegerKey maxAlignments = Keys.newIntegerKey(this, "maxAlignments")
            .withOptionKey("maximum-alignment-count")
            .defaultsTo(1)
            .minMax(1, null)
            .labelled("Max reported alignments")
            .describedAs("Max reported alignments (internal use only).")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final BooleanKey oneStrandOnly = Keys.newBooleanKey(this, "oneStrandOnly")
            .withOptionKey("strand-specific")
            .defaultsTo(false)
            .labelled("Strand specific")
            .describedAs(null)
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    /**
     * Lower bound 0 with no upper bound; the description gives the per-length limits that this
     * offset lowers.
     */
    public final IntegerKey shortScoreOffset = Keys.newIntegerKey(this, "shortScoreOffset")
            .withOptionKey("score-limit-offset")
            .defaultsTo(0)
            .minMax(0, null)
            .labelled("Score limit offset")
            .describedAs("Lowers the max limit of the very short reads. "
                    + "By default the limit is 0 for reads smaller than 22 nt, "
                    + "1 for 22-25 nt and 2 for 26-29 nt. you can lower this limit by x nt.")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final BooleanKey assembleAsLong = Keys.newBooleanKey(this, "assembleAsLong")
            .withOptionKey("map-as-long-reads")
            .defaultsTo(false)
            .labelled("Map as long reads")
            .describedAs("Internally used for gapped alignments.")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final BooleanKey assembleAsSingle = Keys.newBooleanKey(this, "assembleAsSingle")
            .withOptionKey("map-as-single-reads")
            .defaultsTo(false)
            .labelled("Map as single reads")
            .describedAs("Internally used as gapped alignments.")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    /**
     * Must list every key declared above, because setToDefault, getKeys, getKeyObjects and history
     * output all come only from this container; the order here is the order they are reported in.
     */
    private final KeyContainer keys = new KeyContainer(
            mismatchCost,
            insertCost,
            deletionCost,
            lengthFraction,
            similarityFraction,
            alignmentMode,
            matchMode,
            conflictAnnotations,
            conflictResolutionMode,
            createReport,
            createSequenceList,
            maxAlignments,
            oneStrandOnly,
            shortScoreOffset,
            assembleAsLong,
            assembleAsSingle
    );

    public ReadMapperV2Parameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        // Delegates to the container, which resets each registered key to its declared default.
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public String getClassKey() {
        // Returns the fully qualified class name as the identifying key.
        return "com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMapperV2Parameters";
    }

    /**
     * Compares the stored string with two short names; any other value, including one not matching
     * a known mode, falls back to VOTE_UNAMBIGUOUS.
     */
    public ConflictResolutionMode getConflictResolutionMode() {
        String desc = conflictResolutionMode.get();
        if (desc.equals(ConflictResolutionMode.IUPAC_CONSENSUS.getShortName())) {
            return ConflictResolutionMode.IUPAC_CONSENSUS;
        } else if (desc.equals(ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS.getShortName())) {
            return ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS;
        } else {
            return ConflictResolutionMode.VOTE_UNAMBIGUOUS;
        }
    }

    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext applicationContext) {
        // A LinkedHashSet copy keeps the container's order, and the removals below affect only
        // this copy, not the container's own key list.
        Set<Key<?>> relevantKeys = new LinkedHashSet<Key<?>>(keys.getKeys());
        relevantKeys.remove(matchMode);
        relevantKeys.remove(alignmentMode);
        relevantKeys.remove(conflictAnnotations);
        relevantKeys.remove(conflictResolutionMode);
        relevantKeys.remove(createReport);
        relevantKeys.remove(createSequenceList);
        relevantKeys.remove(maxAlignments);
        relevantKeys.remove(oneStrandOnly);
        relevantKeys.remove(shortScoreOffset);
        relevantKeys.remove(assembleAsLong);
        relevantKeys.remove(assembleAsSingle);
        // After the removals, five keys remain, and each is written with its short description as
        // the label and its user string as the value.
        for (Key<?> k : relevantKeys) {
            entry.addParameterEntry(k.getShortDescription(), k.getUserString());
        }
    }
}
