/*
 * Holds the settings of the Distribute node as typed keys bound to one set of parameters, and
 * checks them. The outputs key names the channels, the hidden default output names where unmatched
 * input goes, and the metadata column picks what input is grouped by. The two runtime keys carry
 * the group-to-output mapping and the group name. The key container behind setToDefault and
 * getKeyObjects decides which keys are reset and visited. Validation runs the inherited checks
 * first, then the checks on outputs and on the default output. The inner key checker uses the same
 * instance to turn keys on or off and to validate.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.base.workflow.control.DynamicChannels;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Class representing the parameters of the Distribute node.
 */
public class DistributeParameters extends ControlParameters {

	/**
	 * Value handed out by getClassKey.
	 */
	private static final String CLASS_KEY = "workflow_control_distribute_parameters";

	/**
	 * Default for the outputs key, so a fresh node has one channel with this name.
	 */
	static final String DEFAULT_OUTPUT_NAME = "Output";

	//
	// Parameter structure:
	//

	public final ParameterGroup top = ParameterGroup.topLevel("top","Settings");
	/**
	 * The outputs and metadata column keys sit in this group; the other keys use the hidden or
	 * runtime groups.
	 */
	public final ParameterGroup group = ParameterGroup.childOf(top,"Settings");

	/**
	 * Holds between 1 and MAX_CHANNEL_COUNT (10) values and is always locked, because the number
	 * of outputs shapes the workflow. Its values are read through getOutputs, so a single
	 * comma-separated value also counts as several outputs.
	 */
	public final StringKey outputs = ((StringKeyBuilder) Keys.newStringKey(this, "outputs")
			.withOptionKey("outputs")
			.labelled("Outputs")
			.mandatory()
			.withMultiplicity(1,ControlAlgoInternalUtils.MAX_CHANNEL_COUNT)
			.defaultsTo(DEFAULT_OUTPUT_NAME)
			.inGroup(group)
			.workflowSettings(WorkflowSettingsForKey.begin()
					.alwaysLockedInWorkflows(ALWAYS_LOCKED_AFFECTING_STRUCTURE)
					.editableLabel(EDITABLE_LABELS)
					.finish()))
			.done();

	/**
	 * Hidden from the wizard; when set, validateDefaultOutput requires it to equal one of the
	 * outputs.
	 */
	public final StringKey defaultOutput = ((StringKeyBuilder) Keys.newStringKey(this, "default-output")
			.withOptionKey("default-output")
			.labelled("Default to output")
			.describedAs("If set then input that does not match any metadata grouping will go to this output")
			.optional()
			.inGroup(ParameterGroup.HIDDEN))
			.done();
	
	/**
	 * The key checker disables this key when exactly one output value is stored.
	 */
	public final StringKey iterateMetadataColumn = ((StringKeyBuilder) Keys.newStringKey(this, "iterate-metadata-column")
			.withOptionKey("iterate-metadata-column")
			.optional()
			.labelled("Group by metadata column")
			.describedAs("The column to group by. The value must be unique within each iteration. If this "
					+ "is locked then the metadata table provided to the corresponding iteration must have a column with the name "
					+ "and the possible values must match the outputs.")
			.inGroup(group)
			.workflowSettings(WorkflowSettingsForKey.begin()
					.unlockedInWorkflowsByDefault(RUNTIME_AND_CONFIGURABLE_DEFAULT_UNLOCKED)
					.ignoreAtRuntime(SKIP_FROM_RUNTIME_WIZARD)
					.editableLabel(EDITABLE_LABELS)
					.finish()))
			.done();
				
	/**
	 * Placed in RUNTIME, so the validateKeys override in ControlParameters skips its checks. Its
	 * values are "group=output" strings written by setChannelMappings and read back by
	 * getChannelMappings.
	 */
	public final StringKey outputMapping = ((StringKeyBuilder) Keys.newStringKey(this, "output-mapping")
			.withOptionKey("output-mapping")
			.labelled("Mapping of a metadata value from the grouping column with a distribution output name.")
			.optional()
			.inGroup(RUNTIME)
			.workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT))
			.done();
	
	/**
	 * Also in RUNTIME, so it is not validated key by key either.
	 */
	public final StringKey groupName = ((StringKeyBuilder) Keys.newStringKey(this, "group-name")
			.withOptionKey("group-name")
			.labelled("Iterate unit group")
			.optional()
			.inGroup(RUNTIME)
			.workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT))
			.done();
	
	/**
	 * Only the keys listed here are reset by setToDefault and returned by getKeyObjects and
	 * getKeys, so a new key must be added here as well.
	 */
	private final KeyContainer keys = new KeyContainer(
			outputs,
			defaultOutput,
			iterateMetadataColumn,
			outputMapping,
			groupName);
	
	
	public DistributeParameters(AlgoParameters parameters) {
		super(parameters);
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
		return this.keys.getKeySet();
	}

	/**
	 * Each call makes a new checker tied to this instance and to the given context.
	 */
	@Override
	public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
		return new DistributeKeyChecker(applicationContext);
	}

	/**
	 * Each check posts to the handler instead of throwing, so one pass reports all problems.
	 */
	@Override
	protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
		super.validateInner(validatorHandler, applicationContext, activity);
		validateOutputs(validatorHandler);
		validateDefaultOutput(validatorHandler);
	}

	/**
	 * The first pass posts one message per output with illegal characters. The second pass
	 * compares outputs by their channel class key, so two names that give the same class key count
	 * as duplicates even if the strings differ. For outputs A, B, A, one message is posted, for
	 * the third entry.
	 */
	private void validateOutputs(ParameterValidationHandler validatorHandler) {
		List<String> theOutputs = getOutputs();
		if (theOutputs.isEmpty()) {
			return;
		}
		for (String output : theOutputs) {
			String curValidate = validateOutput(output);
			if (curValidate != null) {
				validatorHandler.postInvalidParameter(curValidate, outputs);
			}
		}
		Set<String> visited = new HashSet<String>();
		for (String output : theOutputs) {
			String classKey = DynamicChannels.toChannelClassKey(output);
			if (visited.contains(classKey)) {
				String msg = "contains duplicate outputs ('" + output + "')";
				validatorHandler.postInvalidParameter(msg, outputs);
			}
			visited.add(classKey);
		}
	}

	/**
	 * Returns the message to post, or null when the name is acceptable.
	 */
	private String validateOutput(String output) {
		if (FileUtil.checkForIllegalCharacters(output)) {
			return "contains illegal characters (in '" + output + "')";
		} else {
			return null;
		}
	}

	/**
	 * A blank value means no default output, so there is nothing to check. Otherwise the raw
	 * string must equal one of the outputs exactly: "Output" passes against [Output], "output"
	 * does not.
	 */
	private void validateDefaultOutput(ParameterValidationHandler validatorHandler) {
		String defaultOutputValue = this.defaultOutput.get();
		if (StringUtils.isBlank(defaultOutputValue)) {
			return;
		}
		Collection<String> theOutputs = this.getOutputs();
		if (!theOutputs.contains(defaultOutputValue)) {
			validatorHandler.postInvalidParameter("Selection of default output does not match any of the outputs", defaultOutput);
		}
	}
	
	//
	// Convenience getters and setters
	//

	/**
	 * Returns the names of all the channels/outputs set in the parameter file.
	 * 
	 * @return a list of channel names
	 */
	public List<String> getOutputs() {
		// A stored multi value is returned as it is; a single value such as "A,B" gives [A, B]; no
		// value gives an empty list.
		return ControlAlgoInternalUtils.getChannelNames(outputs);
	}

	/**
	 * @return the group to output mappings, or an empty set if none are set
	 * @throws AlgoWarningException if a group mapping can not be parsed 
	 */
	public Collection<DistributeChannelMapping> getChannelMappings() throws AlgoWarningException {
		// An IllegalArgumentException from parsing becomes an AlgoWarningException carrying its
		// message. With no stored values, an empty set is returned instead.
		List<String> strings = outputMapping.getAll();
		if (strings.size() > 0) {
			try {
				return DistributeChannelMappingFormatter.parse(strings);
			} catch (IllegalArgumentException e) {
				throw new AlgoWarningException("Invalid specification of channel mapping: " + e.getMessage(), e);
			}
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Serializes a collection of group to output mappings.
	 */
	public void setChannelMappings(Collection<DistributeChannelMapping> channelMappings) {
		// format throws IllegalArgumentException if a group or output name contains '='. An empty
		// group name is written as "=output", and parse maps that back to an empty group.
		List<String> strings = DistributeChannelMappingFormatter.format(channelMappings);
		outputMapping.putAll(strings);
	}
	
	/**
	 * Whether exactly one output is configured.
	 */
	public boolean isDistributeAsSimpleCollect() {
		// Counts stored values without splitting on commas, so a single value "A,B" counts as one
		// here, while getOutputs returns two names for it.
		return outputs.getAll().size() == 1;
	}

	/**
	 * Key checker that disables the metadata column grouping when there is only a single output.
	 * Application context is necessary to validate and is given through the constructor.
	 */
	private class DistributeKeyChecker extends CachingKeyChecker {

		/**
		 * Kept because validate receives no context of its own.
		 */
		private final ApplicationContext applicationContext;

		public DistributeKeyChecker(ApplicationContext applicationContext) {
			super(DistributeParameters.this.getAlgoParameters());
			this.applicationContext = applicationContext;
		}

		@Override
		public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
			// Only the metadata column key can be disabled, and only when one output value is
			// stored; every other key is enabled.
			if (iterateMetadataColumn.equals(key)) {
				return isDistributeAsSimpleCollect() == false;
			} else {
				return true;
			}
		}

		@Override
		public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
			// Ignores the given keys and input and validates the whole enclosing parameter set
			// with the stored context.
			DistributeParameters.this.validate(handler, applicationContext, activity);
		}

	}
	
}
