/*
 * Parameter set for an iterate control element. Nine keys are gathered in one KeyContainer, which
 * backs setToDefault, getKeyObjects and getKeys. The coupled-input count and the failure mode sit
 * in the visible Settings group; the units mode and the metadata keys sit in the runtime group,
 * which the inherited validateKeys skips. getChannelMode derives a simple or tandem mode from the
 * coupled-input count.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.Collection;
import java.util.Set;

public class IterateParameters extends ControlParameters {

    // ----------------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------------

    private static final String CLASS_KEY = "workflow_control_iterate_parameters";
    public final ParameterGroup top = ParameterGroup.topLevel("top", "Settings");
    public final ParameterGroup group = ParameterGroup.childOf(top, "Settings");
    /**
     * Bounded to 1 to MAX_CHANNEL_COUNT (10) and locked in workflows. CHANNEL_COUNT_SINGLE is a
     * static compile-time constant, so using it before its declaration further down is fine.
     */
    public final IntegerKey tandemInputOutputCount = Keys.newIntegerKey(this, "tandem-input-output-count")
            .withOptionKey("tandem-input-output-count")
            .labelled("Number of coupled inputs")
            .describedAs("The number of input channels this Iterate element should have. This option can be used for simultaneous iterations over " +
                    "multiple groups of inputs, matching them up with each other.")
            .defaultsTo(IterateParameters.CHANNEL_COUNT_SINGLE)
            .alwaysLockedInWorkflows(ALWAYS_LOCKED_AFFECTING_STRUCTURE)
            .minMax(1, ControlAlgoInternalUtils.MAX_CHANNEL_COUNT)
            .mandatory()
            .inGroup(group)
            .done();

    /**
     * Default comes from IterateFailureMode.getDefault; mandatory, so a value must be present.
     */
    public final EnumKey<IterateFailureMode> failureMode = Keys.newEnumKey(this, "failure-mode", IterateFailureMode.class)
            .withOptionKey("failure-mode")
            .labelled("Error handling")
            .describedAs("Determine what to do if one or more batches in the iterating block encounter an error")
            .mandatory()
            .defaultsTo(IterateFailureMode.getDefault())
            .inGroup(group)
            .done();

    /**
     * The option key "iterate-units" differs from the key name "iterate-units-mode"; the default
     * is SIMPLE.
     */
    public final EnumKey<IterateUnitsMode> iterateUnitsMode = Keys.newEnumKey(this, "iterate-units-mode", IterateUnitsMode.class)
            .withOptionKey("iterate-units")
            .labelled("Iterate units")
            .mandatory()
            .defaultsTo(IterateUnitsMode.getDefault())
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    /**
     * Holds MetadataValueSourceType values; optional, and not checked here against which of the
     * metadata table, file or embedded keys is set.
     */
    public final EnumKey<MetadataValueSourceType> metadataSourceTypes = Keys.newEnumKey(this, "metadata-source-types", MetadataValueSourceType.class)
            .withOptionKey("metadata-source-types")
            .labelled("Metadata sources")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    /**
     * Only MetadataTableObject instances are accepted for this key.
     */
    public final ClcObjectKey metadataTable = Keys.newClcObjectKey(this, "metadata-table")
            .withOptionKey("metadata-table")
            .allowedTypes(MetadataTableObject.class)
            .labelled("Metadata table")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    public final FileKey metadataFile = Keys.newFileKey(this, "metadata-file")
            .withOptionKey("metadata-file")
            .labelled("Metadata file")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    public final StringKey metadataEmbedded = Keys.newStringKey(this, "metadata-embedded")
            .withOptionKey("metadata-embedded")
            .labelled("Metadata embedded")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    public final StringKey metadataTableColumns = Keys.newStringKey(this, "metadata-table-columns")
            .withOptionKey("metadata-table-columns")
            .optional()
            .labelled("Metadata table columns")
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    /**
     * Defaults to 0, and unlike the coupled-input count it has no minMax bounds.
     */
    public final IntegerKey metadataPrimaryIndex = Keys.newIntegerKey(this, "metadata-primary-index")
            .withOptionKey("metadata-primary-index")
            .mandatory()
            .defaultsTo(0)
            .labelled("Metadata primary column")
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    /**
     * Must stay after all nine key fields, since instance initializers run in textual order and an
     * earlier container would get null keys.
     */
    private final KeyContainer keys = new KeyContainer(
            tandemInputOutputCount, failureMode, iterateUnitsMode,
            metadataSourceTypes, metadataTable, metadataFile, metadataEmbedded, metadataTableColumns, metadataPrimaryIndex);

    public static final int FIRST_CHANNEL_INDEX = 0;
    public static final int CHANNEL_COUNT_SINGLE = 1;

    // ----------------------------------------------------------------------------
    // construction
    // ----------------------------------------------------------------------------

    public IterateParameters(AlgoParameters parameters) {
        super(parameters);
    }

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    public IterateChannelMode getChannelMode() {
        // A count of exactly 1 gives SIMPLE; any other count, for example 3 coupled inputs, gives
        // TANDEM.
        if (CHANNEL_COUNT_SINGLE == tandemInputOutputCount.get()) {
            return IterateChannelMode.SIMPLE;
        } else {
            return IterateChannelMode.TANDEM;
        }
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }
}
