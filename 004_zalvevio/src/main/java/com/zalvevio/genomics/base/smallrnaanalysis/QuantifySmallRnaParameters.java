/*
 * Defines the parameter set for small RNA quantification: spike-in quality control, low-expression
 * filtering, miRBase and custom database annotation, alignment, read lengths for seed counting,
 * and output options. The groups nest under three top-level groups, the output options group and a
 * hidden group. Field initializers build most keys. The constructor adds two keys derived from a
 * tag count interpreter over the same AlgoParameters and registers them in the shared
 * KeyContainer, which backs setToDefault, getKeys and getKeyObjects. createKeyChecker returns a
 * checker that enables dependent keys only when their controlling key allows it, posts cross-key
 * validation messages, then hands validation to the inherited checker.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountAlgoParametersInterpreter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Parameters for small RNA quantification.
 *
 * The keys are arranged in three top-level groups: quality control, annotation and seed counting.
 *
 */
public class QuantifySmallRnaParameters extends AlgoParametersInterpreter
{

    /**
     * Label text for the miRBase reference key; it is public and static so the same text can be
     * used outside an instance.
     */
    public static final String MIRBASE_KEY_LABEL = "miRBase";

    public static final String MIRBASE_KEY_DESCRIPTION = "Reference sequence list (miRBase)";

    /**
     * Java runs field initializers in textual order, so every parent group must be declared above
     * the groups built with childOf it; a child declared first would receive a null parent.
     */
    public final ParameterGroup filterParametersTopGroup =
        ParameterGroup.topLevel("micro-rna-filtered-reads-top-group", "Quality control");


    public final ParameterGroup spikeInParametersGroup =
        ParameterGroup.childOf(filterParametersTopGroup, "Spike-ins");


    public final ParameterGroup tagCountParametersGroup =
        ParameterGroup.childOf(filterParametersTopGroup, "Low expression");

    /**
     * Second top-level group; the miRBase, custom database and alignment groups hang from it, and
     * species selection and isomiR groups nest one level deeper under the miRBase group.
     */
    public final ParameterGroup annotateParametersTopGroup =
        ParameterGroup.topLevel("micro-rna-annotate-top-group", "Select annotation");
    
    public final ParameterGroup mirbaseParametersGroup =
        ParameterGroup.childOf(annotateParametersTopGroup, "miRBase annotations");

    public final ParameterGroup speciesSelectionParametersGroup =
        ParameterGroup.childOf(mirbaseParametersGroup, "Species selection");

    public final ParameterGroup isomirParametersGroup =
        ParameterGroup.childOf(mirbaseParametersGroup, "Allowed variants (isomiRs)");

   public final ParameterGroup customDatabasesParametersGroup =
        ParameterGroup.childOf(annotateParametersTopGroup, "Custom databases");

    public final ParameterGroup alignmentParametersGroup =
        ParameterGroup.childOf(annotateParametersTopGroup, "Alignment settings");

    public final ParameterGroup seedCountParametersTopGroup =
        ParameterGroup.topLevel("micro-rna-seed-count-top-group", "Specify reads used for seed counting");

    public final ParameterGroup seedCountParametersGroup =
        ParameterGroup.childOf(seedCountParametersTopGroup, "Reads used for seed counting");


    /**
     * Exactly one miRBase list is expected (multiplicity 1 to 1), with no default and excluded
     * from workflows. Whether it holds a value decides if species selection is enabled, and its
     * object is checked by SmallRnaQuantifier.validateMirBase during validation.
     */
    public final ReferenceKey mirBaseKey =
        new SequenceListKeyBuilder(getAlgoParameters(), "mirbase")
            .labelled(MIRBASE_KEY_LABEL)
            .describedAs(MIRBASE_KEY_DESCRIPTION)
            .defaultsToNull()
            .withMultiplicity(1, 1)
            .excludeFromWorkflow()
            .inGroup(mirbaseParametersGroup)
            .done();


    /**
     * Built with mirBaseKey as its reference, so it must stay declared after that field. The list
     * order is the priority order used when a read matches two miRNAs equally well. At least one
     * species is required when a value is given.
     */
    public final KeyBuilder selectedSpeciesKey =
        new StringListKeyBuilder(getAlgoParameters(), "selected-species", mirBaseKey)
            .labelled("Prioritized species")
            .describedAs("Species in order of priority. The ordering is important in cases where a read matches two miRNAs equally well. Note that as Annotate with RNAcentral Accession Numbers will use the highest priority match, this ordering may affect the number of GO annotations matched during gene set testing.")
            .optional()
            .defaultsToNull()
            .withMultiplicity(1, Integer.MAX_VALUE)
            .inGroup(speciesSelectionParametersGroup)
            .done();
    
    /**
     * Defaults to true; when false, the checker disables all four upstream and downstream
     * extension and truncation keys below.
     */
    public final BooleanKey allowLengthBasedIsomir = Keys.newBooleanKey(this, "allow-length-based-isomirs")
    	.labelled("Allow length-based isomiRs:")
    	.describedAs("When ticked, truncated and extended miRBase sequences will be identified as specified by the parameters below.")
    	.inGroup(mirbaseParametersGroup)
    	.defaultsTo(true)
    	.done();
    
    /**
     * Each of the four isomiR keys accepts 0 to 5 bases and defaults to 2. With the defaults, a
     * match may start 2 bases before or after the 5' end of the mature region and end 2 bases
     * before or after its 3' end.
     */
    public final IntegerKey leftExtensionKey = Keys.newIntegerKey(this, "additional-upstream-bases")
       .labelled("Additional upstream bases")
       .describedAs("Allow matches to extend this number of bases upstream " +
                    "from the mature region")
       .inGroup(isomirParametersGroup)
       .defaultsTo(2)
       .minMax(0, 5)
       .done();

   public final IntegerKey rightExtensionKey = Keys.newIntegerKey(this, "additional-downstream-bases")
       .labelled("Additional downstream bases")
       .describedAs("Allow matches to extend this number of bases downstream " +
                    "from the mature region")
       .inGroup(isomirParametersGroup)
       .defaultsTo(2)
       .minMax(0, 5)
       .done();

   public final IntegerKey leftTruncationKey = Keys.newIntegerKey(this, "missing-upstream-bases")
       .labelled("Missing upstream bases")
       .describedAs("Allow matches to fall this number of bases short of the " +
                    "5' end of the mature region")
       .inGroup(isomirParametersGroup)
       .defaultsTo(2)
       .minMax(0, 5)
       .done();

   public final IntegerKey rightTruncationKey = Keys.newIntegerKey(this, "missing-downstream-bases")
       .labelled("Missing downstream bases")
       .describedAs("Allow matches to fall this number of bases short of the" +
                    " 3' end of the mature region")
       .inGroup(isomirParametersGroup)
       .defaultsTo(2)
       .minMax(0, 5)
       .done();


    /**
     * Zero or more sequence lists are accepted. Validation compares their names against the
     * prioritized species and checks their objects against each input.
     */
    public final ReferenceKey customDatabasesKey =
        new SequenceListKeyBuilder(getAlgoParameters(), "custom-databases")
            .labelled("Database files")
            .describedAs("Select one or more sequence lists for annotation of " +
                         "small RNA sequences, e.g., piRNA, tRNA, rRNA, mRNA, " +
                         "lncRNA etc.")
            .optional()
            .defaultsToNull()
            .withMultiplicity(0, Integer.MAX_VALUE)
            .inGroup(customDatabasesParametersGroup)
            .done();


    /**
     * Mismatches allowed when aligning against the references, from 0 to 3, default 2.
     */
    public final IntegerKey maxMismatchKey = Keys.newIntegerKey(this, "max-mismatch")
        .labelled("Maximum mismatches")
        .inGroup(alignmentParametersGroup)
        .defaultsTo(2)
        .minMax(0, 3)
        .done();


    public final BooleanKey strandSpecificKey = Keys.newBooleanKey(this, "strand-specific")
        .labelled("Strand specific")
        .describedAs("When ticked, only the plus strand of the reference will " +
                     "be searched")
        .inGroup(alignmentParametersGroup)
        .defaultsTo(true)
        .done();


    /**
     * Mandatory, default 18; with the maximum's default of 25, reads from 18 up to but not
     * including 25 bases long have their seeds counted, going by the two descriptions.
     */
    public final IntegerKey minSequenceLengthKey = Keys.newIntegerKey(this, "min-seq-length")
        .labelled("Minimum sequence length")
        .describedAs("Reads must be at least this long for their seed regions " +
                     "to be counted")
        .inGroup(seedCountParametersGroup)
        .mandatory()
        .defaultsTo(18)
        .done();

    public final IntegerKey maxSequenceLengthKey = Keys.newIntegerKey(this, "max-seq-length")
        .labelled("Maximum sequence length")
        .describedAs("Reads must be shorter than this for their seed regions " +
                 "to be counted")
        .inGroup(seedCountParametersGroup)
        .mandatory()
        .defaultsTo(25)
        .done();

   /**
    * Defaults to false and is unlocked in workflows by default. It both enables spikeInsKey in the
    * checker and makes a spike-in object required during validation.
    */
   public final BooleanKey enableSpikeInsKey =
       Keys.newBooleanKey(this, "enable-spike-ins")
           .labelled("Enable spike-ins")
           .inGroup(spikeInParametersGroup)
           .defaultsTo(false)
           .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT)
           .done();


    /**
     * Takes zero or one SpikeInControl and has no default, so the multiplicity alone never forces
     * a value; the requirement when spike-ins are enabled is enforced in validate.
     */
    public final ClcObjectKey spikeInsKey =
        Keys.newClcObjectKey(this, "spike-ins")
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
     * Defaults to true; validation warns when it stays on while no custom databases are selected,
     * because the grouped table would then be empty.
     */
    public final BooleanKey outputGroupedOnCustomDatabasesKey = Keys.newBooleanKey(this,
        "grouped-on-custom-databases")
        .labelled("Grouped on custom databases")
        .describedAs("Output grouped on custom databases")
        .defaultsTo(true)
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .done();

    public final BooleanKey outputUnmappedReadsKey =
        Keys.newBooleanKey(this, "unmapped-reads")
            .labelled("Unmapped reads")
            .describedAs("Output unmapped reads")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();


    /**
     * Final but assigned in the constructor, because it is built from a tag count interpreter that
     * needs the constructor's AlgoParameters.
     */
    public final IntegerKey minimumTagCountKey;

    public final BooleanKey reverseSameTagKey;

    /**
     * Built during field initialization, when the two constructor-assigned keys are still unset,
     * so they are left out here and appended by addKeys at the end of the constructor.
     */
    private final KeyContainer keys = new KeyContainer(enableSpikeInsKey,
        spikeInsKey,
        mirBaseKey,
        selectedSpeciesKey,
        customDatabasesKey,
        allowLengthBasedIsomir,
        leftExtensionKey,
        rightExtensionKey,
        leftTruncationKey,
        rightTruncationKey,
        maxMismatchKey,
        strandSpecificKey,
        minSequenceLengthKey,
        maxSequenceLengthKey,
        createReport,
        outputGroupedOnCustomDatabasesKey,
        outputUnmappedReadsKey);

    /**
     * By the time the body runs, super has stored algoParameters and all field initializers,
     * including the key container, have already run.
     */
    public QuantifySmallRnaParameters(AlgoParameters algoParameters)
    {
        super(algoParameters);
        // The minimum count and reverse-tag keys are built from the tag count interpreter's keys
        TagCountAlgoParametersInterpreter interpreter = new TagCountAlgoParametersInterpreter(algoParameters);
        // Default 1 means a small RNA backed by a single read counts as expressed. The option name
        // "min-supporting-count" and the label come from this class, and the key sits in the
        // low-expression group.
        minimumTagCountKey =
        Keys.newIntegerKey(interpreter.keyMinimumTagCount).defaultsTo(1)
            .inGroup(tagCountParametersGroup)
            .labelled("Minimum supporting count")
            .describedAs("Minimum supporting reads for a small RNA to be considered expressed")
            .withOptionKey("min-supporting-count")
            .done();

        // Defaults to false and sits in the hidden group rather than any of this class's groups.
        reverseSameTagKey =
            Keys.newBooleanKey(interpreter.keyReverseSameTag).defaultsTo(false).inGroup(
                ParameterGroup.HIDDEN).done();

        // Registering here puts both keys under setToDefault, getKeys and getKeyObjects like the
        // field keys.
        keys.addKeys(minimumTagCountKey, reverseSameTagKey);
    }


    @Override
    public void setToDefault()
    {
        // Resets each key registered in the container, including the two added in the constructor,
        // to its default.
        keys.setToDefault();
    }

    public String getClassKey()
    {
        // Fixed identifier string for this parameter class.
        return "micro_rna_quantification_parameters";
    }

    public Set<String> getKeys()
    {
        // Names and key objects are both read from the same container, so the two views list the
        // same keys.
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext)
    {
        return new KeyChecker(){

            // Obtained once per checker through super, which reaches the inherited implementation;
            // calling createKeyChecker without super would re-enter this override and recurse
            // without end.
            private final KeyChecker baseKeyChecker = QuantifySmallRnaParameters.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection selection,
                Activity parentActivity) throws InterruptedException
            {
                // Only spikeInsKey, selectedSpeciesKey and the four isomiR length keys have
                // conditions here. Every other key reports enabled without asking baseKeyChecker.
                if (key .equals(spikeInsKey))
                {
                    return QuantifySmallRnaParameters.this.enableSpikeInsKey.get();
                }
                else if (key.equals(selectedSpeciesKey))
                {
                    final ReferenceKey mirbaseKey = QuantifySmallRnaParameters.this.mirBaseKey;
                    // Species selection is enabled only once a miRBase list has been chosen; with
                    // no list the key is disabled.
                    return mirbaseKey.get() != null;
                }
                else if (key.equals(leftExtensionKey) || key.equals(rightExtensionKey)
                    || key.equals(leftTruncationKey) || key.equals(rightTruncationKey) )
                {
                    return allowLengthBasedIsomir.get();
                }
                else
                {
                    return true;
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> X,
                AlgoInputSelection selection,
                ParameterValidationHandler handler,
                Activity parentActivity) throws InterruptedException
            {
                // Each check runs only when its key is among those being validated. This one also
                // waits until the input is known. It posts an error when spike-ins are enabled but
                // no spike-in object resolves from the application context.
                if (X.contains(spikeInsKey) && selection.isInputKnown())
                {
                    boolean isSpikesEmpty =
                        spikeInsKey.getClcObject(applicationContext) == null;

                    if (enableSpikeInsKey.get() && isSpikesEmpty)
                    {
                        handler.postInvalidParameter(
                            "must be set when spike-ins are enabled.",
                            spikeInsKey);
                    }
                }
                if (X.contains(mirBaseKey)) {
                    // When a miRBase list is set, validateMirBase returns a message for an
                    // unusable list and an empty Optional otherwise; an unset key is left to the
                    // mandatory checks.
                    final SequenceList clcObject = (SequenceList) mirBaseKey.getClcObject(applicationContext);
                    if (clcObject != null)
                    {
                        Optional<String> invalid = SmallRnaQuantifier.validateMirBase(clcObject);
                        if(invalid.isPresent())
                        {
                            handler.postInvalidParameter(invalid.get(), mirBaseKey);
                        }
                    }
                }
                if (X.contains(outputGroupedOnCustomDatabasesKey) && outputGroupedOnCustomDatabasesKey.get() && customDatabasesKey.getAll().isEmpty()) {
                    handler.postWarning("Grouped on custom databases will be an empty table when no custom databases are provided", outputGroupedOnCustomDatabasesKey, customDatabasesKey);
                }
                // Runs when either key is validated. The custom database names go into a set, so
                // duplicate names count once, and any conflict with the selected species is posted
                // against both keys.
                if(X.contains(customDatabasesKey) || X.contains(selectedSpeciesKey)) {
                    final Set<String> customDbs = customDatabasesKey.getAll().stream().map(
                        ClcUrlBean::getName).collect(Collectors.toSet());
                    final Optional<String> conflict = SmallRnaQuantifier.checkSpeciesConflict(selectedSpeciesKey.getAll(), customDbs);
                    if (conflict.isPresent())
                    {
                        handler.postInconsistentParameters(conflict.get(), customDatabasesKey, selectedSpeciesKey);
                    }
                }
                // Each input object is checked against the custom database objects separately, so
                // several conflicting inputs post several messages on customDatabasesKey.
                if(X.contains(customDatabasesKey) && selection.isInputKnown()) {
                    final List customDbs = customDatabasesKey.getClcObjects(applicationContext);
                    final ClcObject[] inputObjects = selection.getAllInput();
                    for(ClcObject input: inputObjects) {
                        final Optional<String> conflict = SmallRnaQuantifier.checkCustomDatabaseConflict(customDbs, input);
                        if (conflict.isPresent())
                        {
                            handler.postInvalidParameter(conflict.get(), customDatabasesKey);
                        }

                    }
                }
                // Inherited validation runs last, after the custom checks, on the same keys and
                // handler.
                baseKeyChecker.validate(X, selection, handler, parentActivity);
            }

            public AlgoParameters getParameters()
            {
                // Returns the outer instance's AlgoParameters, the same object the keys read and
                // write.
                return getAlgoParameters();
            }
        };
    }
}
