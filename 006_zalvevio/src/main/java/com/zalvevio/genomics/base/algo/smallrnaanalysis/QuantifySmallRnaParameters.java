/*
 * Defines and checks the settings for quantifying small RNA reads: quality-control spike-ins and
 * low-expression filtering, miRBase and custom-database annotation, isomiR tolerances, alignment
 * mismatches, seed-count read lengths and output choices. Each setting is a key built against the
 * shared AlgoParameters and placed in a tree of parameter groups; a KeyContainer gathers the keys
 * so they can be reset to defaults and listed together. The key checker switches some keys on or
 * off from the current values of others, then validates the chosen values before handing over to
 * the inherited checker. Helper methods read the private custom-database key to check sequence
 * lengths, rename duplicated sequence names and compare databases with the input reads.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountAlgoParametersInterpreter;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionGenesAndGenome;
import com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys.ListSelectionKey;
import com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys.ListSelectionKeyBuilder;
import com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys.SequenceListKey;
import com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys.SequenceListKeyBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.impl.factory.primitive.ObjectIntMaps;

/**
 * Interprets the shared AlgoParameters for small RNA quantification; two of its keys come from a
 * TagCountAlgoParametersInterpreter built over the same parameters.
 */
public class QuantifySmallRnaParameters extends AlgoParametersInterpreter {

    public static final String MIRBASE_KEY_LABEL = "miRBase";
    public static final String MIRBASE_KEY_DESCRIPTION = "Reference sequence list (miRBase)";
    /**
     * Length limit in bases for custom-database sequences; only sequences strictly longer than
     * this are reported, so a 60-base sequence passes and a 61-base one does not.
     */
    public static final int MAX_CUSTOM_DATABSE_SEQ_LENGTH = 60;
    /**
     * With subset checking, scanning stops once more than this many sequences have been counted;
     * the count runs across all databases rather than per database.
     */
    private static final int NR_SEQ_TO_CHECK = 100;

    /**
     * Caps how many database names the long-sequence message lists; with 13 offending databases
     * the first 10 are named, followed by "and 3 more".
     */
    private static final int MAX_NR_REPORTED_DATABASES = 10;

    /**
     * Top-level groups hold child groups created with childOf, so the miRBase, species and isomiR
     * groups nest under "Select annotation".
     */
    public final ParameterGroup filterParametersTopGroup = ParameterGroup.topLevel("micro-rna-filtered-reads-top-group", "Quality control");
    public final ParameterGroup spikeInParametersGroup = ParameterGroup.childOf(filterParametersTopGroup, "Spike-ins");
    public final ParameterGroup tagCountParametersGroup = ParameterGroup.childOf(filterParametersTopGroup, "Low expression");
    public final ParameterGroup annotateParametersTopGroup = ParameterGroup.topLevel("micro-rna-annotate-top-group", "Select annotation");
    public final ParameterGroup mirbaseParametersGroup = ParameterGroup.childOf(annotateParametersTopGroup, "miRBase annotations");
    public final ParameterGroup speciesSelectionParametersGroup = ParameterGroup.childOf(mirbaseParametersGroup, "Species selection");
    public final ParameterGroup isomirParametersGroup = ParameterGroup.childOf(mirbaseParametersGroup, "Allowed variants (isomiRs)");
    public final ParameterGroup customDatabasesParametersGroup = ParameterGroup.childOf(annotateParametersTopGroup, "Custom databases");
    public final ParameterGroup alignmentParametersGroup = ParameterGroup.childOf(annotateParametersTopGroup, "Alignment settings");
    public final ParameterGroup seedCountParametersTopGroup = ParameterGroup.topLevel("micro-rna-seed-count-top-group", "Specify reads used for seed counting");
    public final ParameterGroup seedCountParametersGroup = ParameterGroup.childOf(seedCountParametersTopGroup, "Reads used for seed counting");

    /**
     * Exactly one miRBase list is required, and it is kept out of workflow input; while it stays
     * null, the checker disables the species selection key.
     */
    public final SequenceListKey mirBaseKey = new SequenceListKeyBuilder(getAlgoParameters(), "mirbase")
            .labelled(MIRBASE_KEY_LABEL)
            .describedAs(MIRBASE_KEY_DESCRIPTION)
            .defaultsToNull()
            .withMultiplicity(1, 1)
            .excludeFromWorkflowInput()
            .inGroup(mirbaseParametersGroup)
            .done();
    /**
     * Ordered species priority list, built with the miRBase key passed to its builder; the checker
     * enables it only when a miRBase list is set.
     */
    public final ListSelectionKey selectedSpeciesKey = new ListSelectionKeyBuilder(getAlgoParameters(), "selected-species", mirBaseKey)
            .labelled("Prioritized species")
            .describedAs("Species in order of priority. The ordering is important in cases where a read matches two miRNAs equally well. Note that as Annotate with RNAcentral Accession Numbers will use the highest priority match, this ordering may affect the number of GO annotations matched during gene set testing.")
            .optional()
            .defaultsToNull()
            .withMultiplicity(1, Integer.MAX_VALUE)
            .inGroup(speciesSelectionParametersGroup)
            .done();
    /**
     * When false, the checker disables the four extension and truncation keys below.
     */
    public final BooleanKey allowLengthBasedIsomir = Keys.newBooleanKey(this, "allow-length-based-isomirs")
            .labelled("Allow length-based isomiRs:")
            .describedAs("When ticked, truncated and extended miRBase sequences will be identified as specified by the parameters below.")
            .inGroup(mirbaseParametersGroup)
            .defaultsTo(true)
            .done();

    /**
     * Each of the four isomiR tolerances accepts 0 to 5 bases and defaults to 2.
     */
    public final IntegerKey leftExtensionKey = Keys.newIntegerKey(this, "additional-upstream-bases")
            .labelled("Additional upstream bases")
            .describedAs("Allow matches to extend this number of bases upstream from the mature region")
            .inGroup(isomirParametersGroup)
            .defaultsTo(2)
            .minMax(0, 5)
            .done();

    public final IntegerKey rightExtensionKey = Keys.newIntegerKey(this, "additional-downstream-bases")
            .labelled("Additional downstream bases")
            .describedAs("Allow matches to extend this number of bases downstream from the mature region")
            .inGroup(isomirParametersGroup)
            .defaultsTo(2)
            .minMax(0, 5)
            .done();

    public final IntegerKey leftTruncationKey = Keys.newIntegerKey(this, "missing-upstream-bases")
            .labelled("Missing upstream bases")
            .describedAs("Allow matches to fall this number of bases short of the 5' end of the mature region")
            .inGroup(isomirParametersGroup)
            .defaultsTo(2)
            .minMax(0, 5)
            .done();

    public final IntegerKey rightTruncationKey = Keys.newIntegerKey(this, "missing-downstream-bases")
            .labelled("Missing downstream bases")
            .describedAs("Allow matches to fall this number of bases short of the 3' end of the mature region")
            .inGroup(isomirParametersGroup)
            .defaultsTo(2)
            .minMax(0, 5)
            .done();
    /**
     * Private, so other code reaches the custom databases only through the helper methods below;
     * zero or more lists are allowed.
     */
    private final SequenceListKey customDatabasesKey = new SequenceListKeyBuilder(getAlgoParameters(), "custom-databases")
            .labelled("Database files")
            .describedAs("Select one or more sequence lists for annotation of small RNA sequences, e.g., piRNA, tRNA, rRNA, mRNA, lncRNA etc.")
            .optional()
            .defaultsToNull()
            .withMultiplicity(0, Integer.MAX_VALUE)
            .inGroup(customDatabasesParametersGroup)
            .done();
    /**
     * Mismatches allowed when aligning, from 0 to 3.
     */
    public final IntegerKey maxMismatchKey = Keys.newIntegerKey(this, "max-mismatch")
            .labelled("Maximum mismatches")
            .inGroup(alignmentParametersGroup)
            .defaultsTo(2)
            .minMax(0, 3)
            .done();

    /**
     * Lower bound for seed counting; it cannot go below 8 and defaults to 18.
     */
    public final IntegerKey minSequenceLengthKey = Keys.newIntegerKey(this, "min-seq-length")
            .labelled("Minimum sequence length")
            .describedAs("Reads must be at least this long for their seed regions to be counted")
            .inGroup(seedCountParametersGroup)
            .mandatory()
            .minMax(8, Integer.MAX_VALUE)
            .defaultsTo(18)
            .done();

    /**
     * Unlike the minimum, this key sets no range, so it is not checked against the minimum here.
     */
    public final IntegerKey maxSequenceLengthKey = Keys.newIntegerKey(this, "max-seq-length")
            .labelled("Maximum sequence length")
            .describedAs("Reads must be shorter than this for their seed regions to be counted")
            .inGroup(seedCountParametersGroup)
            .mandatory()
            .defaultsTo(25)
            .done();

    /**
     * Turns on the spike-ins key and makes it required during validation.
     */
    public final BooleanKey enableSpikeInsKey = Keys.newBooleanKey(this, "enable-spike-ins")
            .labelled("Enable spike-ins")
            .inGroup(spikeInParametersGroup)
            .defaultsTo(false)
            .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT)
            .done();

    /**
     * At most one SpikeInControl object is accepted.
     */
    public final ClcObjectKey spikeInsKey = Keys.newClcObjectKey(this, "spike-ins")
            .labelled("Spike-ins")
            .describedAs("A set of spike-in sequences to be used for quality control")
            .inGroup(spikeInParametersGroup)
            .allowedTypes(SpikeInControl.class)
            .withMultiplicity(0, 1)
            .done();

    public final BooleanKey createReport = Keys.newBooleanKey(this, "report")
            .labelled("Create report")
            .describedAs("Create a report")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * When true, validation checks custom-database sequence lengths and warns if no custom
     * databases are chosen.
     */
    public final BooleanKey outputGroupedOnCustomDatabasesKey = Keys.newBooleanKey(this, "grouped-on-custom-databases")
            .labelled("Grouped on custom databases")
            .describedAs("Output grouped on custom databases")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    public final BooleanKey outputUnmappedReadsKey = Keys.newBooleanKey(this, "unmapped-reads")
            .labelled("Unmapped reads")
            .describedAs("Output unmapped reads")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * Assigned in the constructor rather than at declaration because they wrap keys owned by a
     * tag-count interpreter built there.
     */
    public final IntegerKey minimumTagCountKey;
    public final BooleanKey reverseSameTagKey;

    /**
     * Field initializers run before the constructor body, so the two tag-count keys are added
     * afterwards with addKeys.
     */
    private final KeyContainer keys = new KeyContainer(enableSpikeInsKey, spikeInsKey, mirBaseKey, selectedSpeciesKey, customDatabasesKey, allowLengthBasedIsomir, leftExtensionKey, rightExtensionKey, leftTruncationKey, rightTruncationKey,
            maxMismatchKey, minSequenceLengthKey, maxSequenceLengthKey, createReport, outputGroupedOnCustomDatabasesKey, outputUnmappedReadsKey);

    /**
     * Builds all keys over the given parameters, then adds the tag-count keys to the shared
     * container.
     */
    public QuantifySmallRnaParameters(AlgoParameters parameters) {
        super(parameters);

        // Uses the same AlgoParameters object, so the reused keys and their values are shared with
        // that interpreter.
        TagCountAlgoParametersInterpreter tagCountAlgoParametersInterpreter = new TagCountAlgoParametersInterpreter(parameters);
        // Reuses the tag-count minimum key with its own default of 1, its own label and the option
        // name "min-supporting-count".
        minimumTagCountKey = Keys.newIntegerKey(tagCountAlgoParametersInterpreter.keyMinimumTagCount)
                .defaultsTo(1)
                .inGroup(tagCountParametersGroup)
                .labelled("Minimum supporting count").describedAs("Minimum supporting reads for a small RNA to be considered expressed")
                .withOptionKey("min-supporting-count")
                .done();
        // Reused orientation key that defaults to false and is hidden from the user.
        reverseSameTagKey = Keys.newBooleanKey(tagCountAlgoParametersInterpreter.keyReverseSameTag)
                .defaultsTo(false)
                .inGroup(ParameterGroup.HIDDEN)
                .done();

        // Without this step the two tag-count keys would be left out of setToDefault, getKeys and
        // getKeyObjects.
        keys.addKeys(minimumTagCountKey, reverseSameTagKey);
    }

    @Override
    public void setToDefault() {
        // Resets only the keys held in the container, including the two added in the constructor.
        keys.setToDefault();
    }

    /**
     * Fixed identifier for this parameter set.
     */
    public String getClassKey() {
        return "micro_rna_quantification_parameters";
    }

    /**
     * Names of every key in the container.
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Key objects from the same container as getKeys, so the two lists stay in step.
        return keys.getKeys();
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // Anonymous checker whose enabled state and validation depend on the current values of
        // other keys in this object.
        return new KeyChecker() {

            // Created once with the checker; validate hands over to it after its own checks.
            private final KeyChecker superKeyChecker = QuantifySmallRnaParameters.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Spike-in selection is editable only while spike-ins are enabled.
                if (key.equals(spikeInsKey)) {
                    return enableSpikeInsKey.get();
                }
                if (key.equals(selectedSpeciesKey)) {
                    // Species can be chosen only after a miRBase list has been selected.
                    return mirBaseKey.get() != null;
                }
                // All four isomiR length tolerances follow the length-based isomiR switch
                // together.
                if (key.equals(leftExtensionKey) || key.equals(rightExtensionKey) || key.equals(leftTruncationKey) || key.equals(rightTruncationKey)) {
                    return allowLengthBasedIsomir.get();
                }
                // All other keys are always enabled.
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // critical errors. Prevents analysis.
                if (keys.contains(spikeInsKey) && input.isInputKnown()) {
                    // Resolves the stored reference through the application context; a null result
                    // counts as an empty selection and, with spike-ins enabled, is an invalid
                    // parameter.
                    boolean isEmpty = spikeInsKey.getClcObject(applicationContext) == null;
                    if (enableSpikeInsKey.get() && isEmpty) {
                        handler.postInvalidParameter("must be set when spike-ins are enabled.", spikeInsKey);
                    }
                }
                if (keys.contains(mirBaseKey)) {
                    // Cast to SequenceList, relying on the miRBase key holding a sequence list.
                    SequenceList miRBaseFull = (SequenceList) mirBaseKey.getClcObject(applicationContext);
                    if (miRBaseFull != null) {
                        // The algorithm decides whether the miRBase list is usable; any message it
                        // returns is posted as an invalid parameter.
                        Optional<String> miRBaseWarning = QuantifySmallRnaAlgo.getWarningIfMirBaseIsInvalid(miRBaseFull);
                        if (miRBaseWarning.isPresent()) {
                            handler.postInvalidParameter(miRBaseWarning.get(), mirBaseKey);
                        }
                    }
                }

                // Runs whenever grouped output is on, even if this call validates other keys,
                // since the grouped table depends on the databases.
                if (outputGroupedOnCustomDatabasesKey.get()) {
                    //check length of sequences in custom databases is less than 60 bp
                    Optional<String> sequenceLengthError = getCustomDatabaseWithLongSequencesError(applicationContext, true);
                    if (sequenceLengthError.isPresent()) {
                        // Adds a "- " prefix to the message before posting it against the
                        // custom-database key.
                        handler.postInvalidParameter("- " + sequenceLengthError.get(), customDatabasesKey
                        );
                    }

                    //If grouped on custom databases is checked and no custom databases are provided then add warning
                    if (keys.contains(outputGroupedOnCustomDatabasesKey) && customDatabasesKey.getAll().isEmpty()) {
                        handler.postWarning("Grouped on custom databases will be an empty table when no custom databases are provided", outputGroupedOnCustomDatabasesKey, customDatabasesKey);
                    }
                }

                if (keys.contains(customDatabasesKey) || keys.contains(selectedSpeciesKey)) {
                    // Database names are compared with the selected species, and any clash the
                    // algorithm reports is posted against both keys.
                    Set<String> databaseNames = customDatabasesKey.getAll().stream().map(ClcUrlBean::getName).collect(Collectors.toSet());
                    Optional<String> databaseNameWarning = QuantifySmallRnaAlgo.getWarningIfCustomDatabaseHasInvalidName(selectedSpeciesKey.getAll(), databaseNames);
                    if (databaseNameWarning.isPresent()) {
                        handler.postInconsistentParameters(databaseNameWarning.get(), customDatabasesKey, selectedSpeciesKey);
                    }
                }
                // Needs known input; each input object is compared with the custom databases, so
                // one object can raise at most one message.
                if (keys.contains(customDatabasesKey) && input.isInputKnown()) {
                    List<ClcObject> customDatabases = customDatabasesKey.getClcObjects(applicationContext);
                    for (ClcObject reads : input.getAllInput()) {
                        Optional<String> customDatabaseEqualToInputWarning = QuantifySmallRnaAlgo.getWarningIfInputIsUsedAsCustomDatabase(customDatabases, reads);
                        if (customDatabaseEqualToInputWarning.isPresent()) {
                            handler.postInvalidParameter(customDatabaseEqualToInputWarning.get(), customDatabasesKey);
                        }
                    }
                }
                // Inherited checks run last, after this class has posted its own messages.
                superKeyChecker.validate(keys, input, handler, activity);
            }

            @Override
            public AlgoParameters getParameters() {
                // Ties the checker to the same parameters object as this interpreter.
                return getAlgoParameters();
            }
        };
    }

    /**
     * Scans each custom database for its first sequence longer than the limit and records that
     * database's name once. With checkSubset, a counter shared across databases ends the scan
     * early; the result is empty when nothing is found, or otherwise a message listing up to 10
     * names.
     */
    public Optional<String> getCustomDatabaseWithLongSequencesError(ApplicationContext context, boolean checkSubset) {
        List<SequenceList> customDatabases = customDatabasesKey.getClcObjects(context, SequenceList.class);

        List<String> withLongSequences = new ArrayList<>();
        int count = 0;
        for (SequenceList customDatabase : customDatabases) {
            // The break after a long sequence means each database is named at most once, even when
            // it has many long sequences.
            for (Sequence sequence : IteratorTools.foreach(customDatabase.getSequenceIterator())) {
                if (sequence.getLength() > QuantifySmallRnaParameters.MAX_CUSTOM_DATABSE_SEQ_LENGTH) {
                    withLongSequences.add(customDatabase.getName());
                    break;
                }
                // The counter is not reset between databases; after more than 100 sequences in
                // total, each later database is checked against only its first sequence.
                count++;
                if (checkSubset && count > NR_SEQ_TO_CHECK) break;
            }
        }
        if (withLongSequences.isEmpty()) return Optional.empty();

        // Names keep database order; only the first ten are joined with ", ".
        String withLongSequencesAsString = withLongSequences.stream().limit(MAX_NR_REPORTED_DATABASES).collect(Collectors.joining(", "));

        if (withLongSequences.size() > MAX_NR_REPORTED_DATABASES) {
            // For example, 12 databases give 10 names plus " and 2 more".
            withLongSequencesAsString += " and " + (withLongSequences.size() - MAX_NR_REPORTED_DATABASES) + " more";
        }
        return Optional.of("Custom databases contain sequences longer than " + MAX_CUSTOM_DATABSE_SEQ_LENGTH + "bp: " + String.join(", ", withLongSequencesAsString));
    }

    /**
     * Maps each custom database through the renaming helper, in key order; Stream.toList returns
     * an unmodifiable list.
     */
    public List<ClcObject> getCustomDatabaseWithDeduplicatedNames(ApplicationContext context) {
        List<SequenceList> customDatabases = customDatabasesKey.getClcObjects(context, SequenceList.class);
        List<ClcObject> withDeduplicatedNames = customDatabases.stream().<ClcObject>map(QuantifySmallRnaParameters::getWithDeduplicatedNames).toList();
        return withDeduplicatedNames;
    }

    /**
     * Finds names used more than once in the given list, then renames sequences in the list made
     * by createObject. Each copy of a duplicated name gets a counter value in iteration order: for
     * names A, B, A, the two A entries are passed to getDuplicatedGeneName with 0 and 1, and B is
     * left unchanged.
     */
    private static SequenceList getWithDeduplicatedNames(SequenceList sequenceList) {
        Set<String> duplicatedNames = getDuplicatedNames(sequenceList);
        SequenceList deduplicatedSequenceList = (SequenceList) sequenceList.createObject();
        //avoid some processing if no work needed
        if (duplicatedNames.isEmpty()) return deduplicatedSequenceList;
        // Counters start at 0 for each duplicated name only, so unique names are never looked up.
        MutableObjectIntMap<String> occurences = ObjectIntMaps.mutable.empty();
        for (String name : duplicatedNames) {
            occurences.put(name, 0);
        }

        for (Sequence sequence : IteratorTools.foreach(deduplicatedSequenceList.getSequenceIterator())) {
            String name = sequence.getName();
            if (duplicatedNames.contains(name)) {
                int i = occurences.get(name);
                String duplicatedName = RnaSeqExpressionGenesAndGenome.getDuplicatedGeneName(name, i);
                sequence.setName(duplicatedName);
                // Increments after use, so the next copy of the same name gets the next index.
                occurences.put(name, i + 1);
            }
        }
        return deduplicatedSequenceList;
    }

    /**
     * Returns each name that appears more than once, listed only once; A, A, A and B give {A}. A
     * name passes the check only on its first add, and every later copy goes into duplicated.
     */
    private static Set<String> getDuplicatedNames(SequenceList sequenceList) {
        Set<String> unique = new HashSet<>();
        Set<String> duplicated = new HashSet<>();
        for (Sequence sequence : IteratorTools.foreach(sequenceList.getSequenceIterator())) {
            String name = sequence.getName();
            if (!unique.add(name)) {
                duplicated.add(name);
            }
        }
        return duplicated;
    }

    public Set<String> getDatabaseNames() {
        // Builds the same name set that validate compares with the selected species; duplicate
        // names collapse into one.
        return customDatabasesKey.getAll().stream().map(ClcUrlBean::getName).collect(Collectors.toSet());
    }

    /**
     * Resolves the custom databases through the context and leaves the comparison with the reads
     * to the algorithm's static check.
     */
    public Optional<String> getWarningIfInputIsUsedAsCustomDatabase(ApplicationContext context, ClcObject reads) {
        List<ClcObject> customDatabases = customDatabasesKey.getClcObjects(context);
        return QuantifySmallRnaAlgo.getWarningIfInputIsUsedAsCustomDatabase(customDatabases, reads);
    }

    /**
     * Stores the given objects in the otherwise private custom-database key.
     */
    public void setCustomDatabases(ClcObject... objects) {
        customDatabasesKey.putClcObjects(objects);
    }

}
