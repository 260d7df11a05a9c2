/*
 * Defines the settings for an Iterate control element in a workflow: how many coupled input
 * channels it has, what happens when batches fail, how iteration units are chosen, and where
 * metadata comes from. Every key is registered in one KeyContainer, which drives resetting to
 * defaults and listing keys. Validation runs the parent's checks and then adds two cross-key rules
 * tied to the channel count. A nested key checker hides the primary-channel setting when there is
 * a single channel, and it sends validation back to the outer object.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class IterateParameters extends ControlParameters {

    /**
     * Returned unchanged by getClassKey.
     */
    private static final String CLASS_KEY = "workflow_control_iterate_parameters";

    /**
     * Channel indexes are zero-based, so this default points the primary index at the first input.
     */
    public static final int FIRST_CHANNEL_INDEX = 0;
    /**
     * getChannelMode compares the channel count against this value to choose between simple and
     * tandem mode.
     */
    public static final int CHANNEL_COUNT_SINGLE = 1;

    /**
     * The settings keys go in the child group below this top-level group; the runtime keys use the
     * RUNTIME group instead.
     */
    public final ParameterGroup top = ParameterGroup.topLevel("top", "Settings");
    public final ParameterGroup group = ParameterGroup.childOf(top, "Settings");

    /**
     * Ranges from 1 to 10 and defaults to 1. This count sets the channel mode, the upper bound for
     * metadataPrimaryIndex, the column count that metadataTableColumns must match, and whether the
     * primary index key is enabled.
     */
    public final IntegerKey tandemInputOutputCount = Keys.newIntegerKey(this, "tandem-input-output-count")
            .withOptionKey("tandem-input-output-count")
            .labelled("Number of coupled inputs")
            .describedAs("The number of input channels this Iterate element should have. " +
                    "This option can be used for simultaneous iterations over multiple groups of inputs, " +
                    "matching them up with each other.")
            .defaultsTo(1)
            .workflowSettings(WorkflowSettingsForKey.begin().alwaysLockedInWorkflows(true).editableLabel(false).finish())
            .minMax(1, 10).mandatory()
            .inGroup(group).done();

    public final EnumKey<IterateFailureMode> failureMode = Keys.newEnumKey(this, "failure-mode", IterateFailureMode.class)
            .withOptionKey("failure-mode")
            .labelled("Error handling")
            .describedAs("Determine what to do if one or more batches in the iterating block " +
                    "encounter an error")
            .mandatory()
            .defaultsTo(IterateFailureMode.getDefault())
            .workflowSettings(WorkflowSettingsForKey.begin().alwaysLockedInWorkflows(true).editableLabel(false).finish())
            .inGroup(group).done();

    /**
     * Accepts zero or more values. If any are given, validateKeys requires exactly one per coupled
     * input, so 3 coupled inputs need 3 column names.
     */
    public final StringKey metadataTableColumns = Keys.newStringKey(this, "metadata-table-columns")
            .withOptionKey("metadata-table-columns")
            .optional()
            .labelled("Metadata table columns")
            .describedAs("The column(s) to iterate over. If this is locked then the metadata table " +
                    "provided at runtime must have a column with the name. " +
                    "If there are coupled inputs the column names should be comma-separated.")
            .inGroup(group)
            .withMultiplicity(0, Integer.MAX_VALUE)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).ignoreAtRuntime(true).editableLabel(false).finish())
            .done();

    /**
     * Linked to tandemInputOutputCount through channelCountKey. validateKeys requires the value to
     * be below that count, and the key checker disables this key unless the count is above 1.
     */
    public final IterateChannelIndexKey metadataPrimaryIndex = IterateChannelIndexKey.newKey(this, "metadata-primary-index")
            .withOptionKey("metadata-primary-index")
            .mandatory()
            .defaultsTo(FIRST_CHANNEL_INDEX)
            .labelled("Primary input channel")
            .describedAs("If there are multiple input channels use the input and metadata supplied to this to define the batch units")
            .channelCountKey(tandemInputOutputCount)
            .inGroup(group)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).editableLabel(false).ignoreAtRuntime(true).finish())
            .done();

    /**
     * Defaults to SIMPLE through IterateUnitsMode.getDefault and sits with the runtime-group keys.
     */
    public final EnumKey<IterateUnitsMode> iterateUnitsMode = Keys.newEnumKey(this, "iterate-units-mode", IterateUnitsMode.class)
            .withOptionKey("iterate-units")
            .labelled("Iterate units")
            .mandatory()
            .defaultsTo(IterateUnitsMode.getDefault())
            .inGroup(IterateParameters.RUNTIME)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true)
                    .finish())
            .done();


    // The types of metadata sources in use
    public final EnumKey<MetadataValueSourceType> metadataSourceTypes
            = Keys.newEnumKey(this, "metadata-source-types", MetadataValueSourceType.class)
                    .withOptionKey("metadata-source-types")
                    .labelled("Metadata sources")
                    .optional()
                    .inGroup(IterateParameters.RUNTIME)
                    .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).finish())
                    .done();

    // If one of the types are 'table object' then this comes into play
    public final ClcObjectKey metadataTable = Keys.newClcObjectKey(this, "metadata-table")
            .withOptionKey("metadata-table")
            .allowedTypes(new Class[]{MetadataTableObject.class})
            .labelled("Metadata table")
            .optional()
            .inGroup(IterateParameters.RUNTIME)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).finish())
            .done();

    // If one of the types is 'file' then this option comes into play
    public final FileKey metadataFile = Keys.newFileKey(this, "metadata-file")
            .withOptionKey("metadata-file")
            .labelled("Metadata file")
            .optional()
            .inGroup(IterateParameters.RUNTIME)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).finish())
            .done();

    // If one of the types is 'embedded' then this option comes into play
    public final StringKey metadataEmbedded = Keys.newStringKey(this, "metadata-embedded")
            .withOptionKey("metadata-embedded")
            .labelled("Metadata embedded")
            .optional()
            .inGroup(IterateParameters.RUNTIME)
            .workflowSettings(WorkflowSettingsForKey.begin().unlockedInWorkflowsByDefault(true).finish())
            .done();

    /**
     * setToDefault, getKeyObjects and getKeys all work from this container, so a key declared
     * above but left out of this list would be neither reset nor listed.
     */
    private final KeyContainer keys = new KeyContainer(tandemInputOutputCount,
            failureMode,
            iterateUnitsMode,
            metadataSourceTypes,
            metadataTable,
            metadataFile,
            metadataEmbedded,
            metadataTableColumns,
            metadataPrimaryIndex);

    public IterateParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Only a count of exactly 1 gives SIMPLE; any other count, which minMax limits to 2 through
     * 10, gives TANDEM.
     */
    public IterateChannelMode getChannelMode() {
        if (IterateParameters.CHANNEL_COUNT_SINGLE == tandemInputOutputCount.get()) {
            return IterateChannelMode.SIMPLE;
        } else {
            return IterateChannelMode.TANDEM;
        }
    }

    @Override
    protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        // The parent's checks run first. Each problem is posted to the handler instead of being
        // thrown, so every rule below still runs even after an earlier failure.
        super.validateKeys(validatorHandler, applicationContext);

        // Primary channel index must be in range
        int channelCount = tandemInputOutputCount.get();
        int primaryChannelIndex = metadataPrimaryIndex.get();
        // With 2 coupled inputs, indexes 0 and 1 pass and 2 is posted as invalid. The key's lower
        // bound is not checked here.
        if (primaryChannelIndex >= channelCount) {
            validatorHandler
                    .postInvalidParameter("The value must be below the number of coupled inputs", metadataPrimaryIndex);
        }

        // Multi-input, need to have the same number of columns compared to the number of inputs
        // Note: if no columns are supplied it's not a problem so test for > 0
        List<String> columns = metadataTableColumns.getAll();
        // An empty column list passes. With 2 coupled inputs, one column or three columns are
        // posted as invalid, while two columns pass.
        if (columns.size() > 0 && columns.size() != channelCount) {
            validatorHandler
                    .postInvalidParameter("The number of columns must match the number of coupled inputs", metadataTableColumns);
        }
    }

    @Override
    public void setToDefault() {
        // Resets only the keys registered in the container.
        keys.setToDefault();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Yields the keys in the order they were given to the KeyContainer constructor.
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        // Returns the key names held by the container, not the Key objects.
        return keys.getKeySet();
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Each call builds a new checker that holds the given context for its later validate
        // calls.
        return new IterateKeyChecker(applicationContext);
    }

    /**
     * A non-static inner class, so it reads the outer object's current key values directly.
     */
    private class IterateKeyChecker extends CachingKeyChecker {
        private final ApplicationContext applicationContext;

        public IterateKeyChecker(final ApplicationContext applicationContext) {
            // The caching base is built over the same AlgoParameters that the outer
            // IterateParameters wraps.
            super(getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
            // Only metadataPrimaryIndex depends on another key. It is enabled when there are at
            // least 2 coupled inputs; every other key is always enabled, whatever the input or
            // activity.
            if (metadataPrimaryIndex.equals(key)) {
                int inputOutputCount = tandemInputOutputCount.get();
                return inputOutputCount > 1;
            }
            return true;
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input,
                             ParameterValidationHandler handler, Activity activity) throws InterruptedException {
            // Ignores the keys passed in and the input selection, and runs the outer object's full
            // validation with the stored application context.
            IterateParameters.this.validate(handler, applicationContext, activity);
        }
    }
}
