/*
 * Combines a de novo assembly parameter set and a read mapping parameter set into one interpreter,
 * with both backed by the same AlgoParameters, and adds its own mapping mode, contig update and
 * report keys. The constructor builds both sub-interpreters, exposes selected keys from each as
 * public fields, and merges every key into one container. Default-setting and key listing both
 * read from that container. A listener forwards the report flag to both sub-sets, and the key
 * checker enables mapping-only keys only in MAP_BACK mode. The history entry leaves out keys that
 * are duplicated, fixed, or not in effect for the current choices.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChangeListener;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeNovoWithMappingParameters extends AlgoParametersInterpreter {

    private final ParameterGroup topMappingOptions = ParameterGroup.topLevel("mappingOptions", "Mapping options");

    private final ParameterGroup mapBackGroup = ParameterGroup.childOf(topMappingOptions, "Map reads back to contigs");

    /**
     * Defaults to MAP_BACK. Choosing SIMPLE disables the mapping keys in the checker and drops
     * them from the history entry.
     */
    public final EnumKey<MappingMode> mapReads = Keys.newEnumKey(this, "mapReads", MappingMode.class)
            .withOptionKey("map-reads-to-contigs")
            .defaultsTo(MappingMode.MAP_BACK)
            .labelled("Mapping mode")
            .describedAs("Mapping can be \"SIMPLE\" or \"MAP_BACK\". Only simple contig sequences or map reads to the contig sequences from the de novo assembly.")
            .optional()
            .inGroup(mapBackGroup)
            .done();

    public final BooleanKey updateContigs = Keys.newBooleanKey(this, "updateContigs")
            .withOptionKey("update-contigs")
            .defaultsTo(Boolean.TRUE)
            .labelled("Update contigs")
            .describedAs("The contigs will be adjusted by the mapped reads.")
            .optional()
            .inGroup(mapBackGroup)
            .done();

    public final BooleanKey createReport = Keys.newBooleanKey(this, "createReport")
            .withOptionKey("create-report")
            .defaultsTo(true)
            .labelled("Create report")
            .describedAs("Create a summary report showing contig statistics and number of mapped reads to the contigs etc.")
            .optional()
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    // DENOVO EXPOSED keys
    public final BooleanKey bubbleSizeAuto;
    /**
     * Each of these fields holds the very key object of the sub-interpreter it was copied from, so
     * a value set here is the sub-set's value. The identity comparisons in the checker and the
     * history code depend on this.
     */
    public final IntegerKey bubbleSize;
    public final IntegerKey minContigLength;
    public final BooleanKey wordSizeAuto;
    public final IntegerKey wordSize;
    public final ClcObjectKey guidanceOnly;
    public final BooleanKey performScaffolding;
    public final BooleanKey estimatePairedReadDistance;

    // MAPPER EXPOSED KEYS
    public final IntegerKey mismatchCost;
    public final IntegerKey insertCost;
    public final IntegerKey deletionCost;
    public final DoubleKey lengthFraction;
    public final DoubleKey similarityFraction;
    public final EnumKey<ReadMapperV2Parameters.AlignMode> alignmentMode;
    public final EnumKey<ReadMapperV2Parameters.RepeatMode> matchMode;
    public final BooleanKey conflictAnnotations;
    public final StringKey conflictResolutionMode;

    public final BooleanKey createSequenceList;

    /**
     * Holds this class's three keys first, then the de novo keys, then the mapper keys. That order
     * carries through to getKeyObjects and to the history listing.
     */
    private final KeyContainer keys;
    private final ReadMapperV2Parameters readMapperParam;
    private final DeNovoV2Parameters deNovoParam;

    /**
     * Each constant supplies three strings: a short token for toString, a label for getName, and a
     * longer text for getDescription.
     */
    public enum MappingMode implements Named, Described {

        SIMPLE("simple", "Create simple contig sequences (fast)", "Create simple contigs with no read information (i.e. no read alignment, coverage etc)."),

        MAP_BACK("map", "Map reads back to contigs (slow)", "The reads will be mapped to the contig sequences from the de novo assembly.");

        private final String desc;

        private final String shortDesc;

        private final String longdesc;

        /**
         * The argument order matters: the first string feeds toString, the second feeds getName,
         * and the third feeds getDescription.
         */
        MappingMode(String desc, String shortDesc, String longDesc) {
            this.desc = desc;
            this.shortDesc = shortDesc;
            this.longdesc = longDesc;
        }

        @Override
        public String toString() {
            return desc;
        }

        @Override
        public String getName() {
            return shortDesc;
        }

        @Override
        public String getDescription() {
            return longdesc;
        }

    }

    /**
     * Field initializers run after super and before this body, so mapReads, updateContigs and
     * createReport already exist when the container is built below. Both sub-interpreters wrap the
     * same algoParameters.
     */
    public DeNovoWithMappingParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        deNovoParam = new DeNovoV2Parameters(algoParameters);
        bubbleSizeAuto = deNovoParam.bubbleSizeAuto;
        bubbleSize = deNovoParam.bubbleSize;
        minContigLength = deNovoParam.minContigLength;
        wordSizeAuto = deNovoParam.wordSizeAuto;
        wordSize = deNovoParam.wordSize;
        guidanceOnly = deNovoParam.guidanceOnly;
        performScaffolding = deNovoParam.performScaffolding;
        // Exposed under a different name from the de novo field it aliases.
        estimatePairedReadDistance = deNovoParam.autoDetectPairedDistances;

        readMapperParam = new ReadMapperV2Parameters(algoParameters);
        mismatchCost = readMapperParam.mismatchCost;
        insertCost = readMapperParam.insertCost;
        deletionCost = readMapperParam.deletionCost;
        lengthFraction = readMapperParam.lengthFraction;
        similarityFraction = readMapperParam.similarityFraction;
        alignmentMode = readMapperParam.alignmentMode;
        matchMode = readMapperParam.matchMode;
        conflictAnnotations = readMapperParam.conflictAnnotations;
        conflictResolutionMode = readMapperParam.conflictResolutionMode;

        // Comes from the mapper set, which is why SIMPLE mode treats it as a mapping key.
        createSequenceList = readMapperParam.createSequenceList;

        // Listen to the "create report" key and pass its value on to both sub-parameters
        createReport.addKeyChangeListener(new KeyChangeListener<Boolean>() {
            @Override
            public void keyChanged() {
                deNovoParam.createReport.put(createReport.get());
                readMapperParam.createReport.put(createReport.get());
            }
        });

        // This creates a duplicate createReport key, but this is handled below by removing
        // it from the enriched copy.
        keys = new KeyContainer(mapReads, updateContigs, createReport);
        // The sub-sets contribute their full key lists, including keys that are not exposed as
        // fields here, such as the two sub-level report keys.
        keys.addKeys(deNovoParam.getKeyObjects());
        keys.addKeys(readMapperParam.getKeyObjects());

    }

    @Override
    public void setToDefault() {
        // Resets every key in the merged container, including the keys from both sub-sets.
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.parameters.DeNovoWithMappingParameters";
    }

    /**
     * Delegates to the mapper set, which owns the conflict resolution key.
     */
    public ConflictResolutionMode getConflictResolutionMode() {
        return readMapperParam.getConflictResolutionMode();
    }

    /**
     * Adds one parameter line per key, as short description and user string, for keys left after
     * the filtering below.
     */
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext applicationContext) {

        // Copies the keys so that removals don't touch the container. The LinkedHashSet keeps the
        // container order for the output.
        Set<Key<?>> relevantKeys = new LinkedHashSet<>(keys.getKeys());

        // The report flags and the mapper and guidance keys listed here are never recorded,
        // whatever their values.
        relevantKeys.remove(createReport);
        relevantKeys.remove(deNovoParam.createReport);
        relevantKeys.remove(readMapperParam.createReport);
        relevantKeys.remove(readMapperParam.assembleAsSingle);
        relevantKeys.remove(readMapperParam.assembleAsLong);
        relevantKeys.remove(readMapperParam.oneStrandOnly);
        relevantKeys.remove(readMapperParam.maxAlignments);
        relevantKeys.remove(readMapperParam.shortScoreOffset);
        relevantKeys.remove(matchMode);
        relevantKeys.remove(alignmentMode);
        relevantKeys.remove(conflictAnnotations);
        relevantKeys.remove(conflictResolutionMode);
        relevantKeys.remove(guidanceOnly);

        // Word size is recorded only when the automatic option is off. Bubble size below follows
        // the same rule.
        if (wordSizeAuto.get()) {
            relevantKeys.remove(wordSize);
        }

        if (bubbleSizeAuto.get()) {
            relevantKeys.remove(bubbleSize);
        }

        // Example: SIMPLE mode with automatic word size leaves out wordSize, updateContigs,
        // createSequenceList, the three costs and the two fractions, which are eight keys beyond
        // the fixed removals.
        if (mapReads.get() == MappingMode.SIMPLE) {
            relevantKeys.remove(updateContigs);
            relevantKeys.remove(createSequenceList);
            relevantKeys.remove(mismatchCost);
            relevantKeys.remove(insertCost);
            relevantKeys.remove(deletionCost);
            relevantKeys.remove(lengthFraction);
            relevantKeys.remove(similarityFraction);
        }

        for (Key<?> k : relevantKeys) {
            entry.addParameterEntry(k.getShortDescription(), k.getUserString());
        }

    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new KeyChecker() {

            @Override
            public AlgoParameters getParameters() {
                return getAlgoParameters();
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Matches by reference against the nine mapping-dependent keys. These are enabled
                // only when mapReads is MAP_BACK, and every other key is always enabled.
                // alignmentMode and matchMode are disabled here in SIMPLE mode but are always left
                // out of history anyway.
                if (key == updateContigs
                        || key == mismatchCost
                        || key == insertCost
                        || key == deletionCost
                        || key == lengthFraction
                        || key == similarityFraction
                        || key == alignmentMode
                        || key == matchMode
                        || key == createSequenceList) {
                    return mapReads.get() == MappingMode.MAP_BACK;
                }
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Ignores the passed keys and input and runs the outer class's validation with the
                // context captured when the checker was created.
                DeNovoWithMappingParameters.this.validate(handler, applicationContext, activity);
            }

        };
    }

}
