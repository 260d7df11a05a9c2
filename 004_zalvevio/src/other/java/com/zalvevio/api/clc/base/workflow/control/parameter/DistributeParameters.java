/*
 * Parameter set for a distribute control element. Five keys are gathered in one KeyContainer,
 * which backs setToDefault, getKeyObjects and getKeys. Output names come from the outputs key
 * through ControlAlgoInternalUtils.getChannelNames, and validateInner adds checks on those names
 * and on the default output. Channel mappings are kept in outputMapping as "group=output" strings
 * and converted through DistributeChannelMappingFormatter in both directions.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DistributeParameters extends ControlParameters {

    // ----------------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------------

    private static final String CLASS_KEY = "workflow_control_distribute_parameters";
    public final ParameterGroup top = ParameterGroup.topLevel("top", "Settings");
    public final ParameterGroup group = ParameterGroup.childOf(top, "Settings");
    /**
     * Takes one to MAX_CHANNEL_COUNT (10) values, defaults to a single "Output", and is locked in
     * workflows.
     */
    public final StringKey outputs = Keys.newStringKey(this, "outputs")
            .withOptionKey("outputs")
            .labelled("Outputs")
            .mandatory()
            .withMultiplicity(1, ControlAlgoInternalUtils.MAX_CHANNEL_COUNT)
            .defaultsTo("Output")
            .inGroup(group)
            .alwaysLockedInWorkflows(ALWAYS_LOCKED_AFFECTING_STRUCTURE)
            .done();

    /**
     * Kept in the hidden group; validateDefaultOutput requires it to match one of the outputs
     * exactly.
     */
    public final StringKey defaultOutput = Keys.newStringKey(this, "default-output")
            .withOptionKey("default-output")
            .labelled("Default to output")
            .describedAs("If set then input that does not match any metadata grouping will go to this output")
            .optional()
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    /**
     * This key and the two after it sit in the runtime group, so the inherited validateKeys skips
     * them.
     */
    public final StringKey iterateMetadataColumn = Keys.newStringKey(this, "iterate-metadata-column")
            .withOptionKey("iterate-metadata-column")
            .labelled("Iterate metadata column")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    public final StringKey outputMapping = Keys.newStringKey(this, "output-mapping")
            .withOptionKey("output-mapping")
            .labelled("Output mapping")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    public final StringKey groupName = Keys.newStringKey(this, "group-name")
            .withOptionKey("group-name")
            .labelled("Iterate unit group")
            .optional()
            .inGroup(runtime)
            .unlockedInWorkflowsByDefault(RUNTIME_DEFAULT_UNLOCKED)
            .done();

    /**
     * Must stay after all the key fields: initializers run in textual order, and placed earlier
     * this container would receive null keys.
     */
    private final KeyContainer keys = new KeyContainer(outputs, defaultOutput, iterateMetadataColumn, outputMapping, groupName);

    // ----------------------------------------------------------------------------
    // construction
    // ----------------------------------------------------------------------------

    public DistributeParameters(AlgoParameters parameters) {
        super(parameters);
    }

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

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

    @Override
    protected void validateInner(ParameterValidationHandler handler, ApplicationContext context, Activity activity) throws
            InterruptedException {
        // The base checks run first, then the output and default-output checks; each problem is
        // posted to the handler together with the key it concerns.
        super.validateInner(handler, context, activity);

        validateOutputs(handler);
        validateDefaultOutput(handler);
    }

    /**
     * Two passes: each name is checked for illegal characters, then names are compared
     * case-insensitively. For outputs [A, a, A], "A" is recorded as "a", and both the following
     * "a" and "A" then post a duplicate message, two in all.
     */
    private void validateOutputs(ParameterValidationHandler handler) {
        List<String> outs = getOutputs();
        if (outs.isEmpty()) {
            return;
        }

        String message;
        for (String str : outs) {
            message = validateOutput(str);
            if (message != null) {
                handler.postInvalidParameter(message, outputs);
            }
        }

        Set<String> set = new HashSet<>();
        for (String str : outs) {
            String strLower = str.toLowerCase();
            if (set.contains(strLower)) {
                message = "contains duplicate outputs ('" + str + "')";
                handler.postInvalidParameter(message, outputs);
            }
            set.add(strLower);
        }
    }

    /**
     * Returns null when the name passes, otherwise the message to post.
     */
    private String validateOutput(String str) {
        if (FileUtil.checkForIllegalCharacters(str)) {
            return "contains illegal characters (in '" + str + "')";
        }

        return null;
    }

    /**
     * A blank default needs no check; otherwise it must equal an output exactly, so "output" fails
     * against the outputs [Output], although the duplicate check ignores case.
     */
    private void validateDefaultOutput(ParameterValidationHandler handler) {
        String strDefault = defaultOutput.get();
        if (StringUtils.isBlank(strDefault)) {
            return;
        }

        Collection<String> outs = getOutputs();
        if (!outs.contains(strDefault)) {
            String message = "Selection of default output does not match any of the outputs";
            handler.postInvalidParameter(message, defaultOutput);
        }
    }

    /**
     * Several stored values are returned as they are; one value "A,B" is split into [A, B]; a
     * missing value gives an empty list.
     */
    public List<String> getOutputs() {
        return ControlAlgoInternalUtils.getChannelNames(outputs);
    }

    /**
     * No stored mapping gives an empty set; a malformed entry's IllegalArgumentException is
     * rethrown as an AlgoWarningException that keeps its message and cause.
     */
    public Collection<DistributeChannelMapping> getChannelMappings() throws AlgoWarningException {
        List<String> mappings = outputMapping.getAll();
        if (mappings.size() > 0) {
            try {
                return DistributeChannelMappingFormatter.parse(mappings);
            } catch (IllegalArgumentException ex) {
                throw new AlgoWarningException("Invalid specification of channel mapping: " + ex.getMessage(), ex);
            }
        }
        return Collections.emptySet();
    }

    /**
     * format's IllegalArgumentException for a name containing '=' is not caught here, and it is
     * raised before anything is stored.
     */
    public void setChannelMappings(Collection<DistributeChannelMapping> mappings) {
        List<String> list = DistributeChannelMappingFormatter.format(mappings);
        outputMapping.putAll(list);
    }

    public boolean isDistributeAsSimpleCollect() {
        // Counts the raw values of the outputs key rather than the names from getOutputs, so one
        // value "A,B" still gives true.
        if (outputs.getAll().size() == 1) {
            return true;
        }
        return false;
    }
}
