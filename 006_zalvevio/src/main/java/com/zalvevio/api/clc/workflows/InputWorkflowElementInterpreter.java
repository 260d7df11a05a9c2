/*
 * Defines the two parameter keys of a workflow input element: a mandatory object key for the input
 * data and a hidden, optional import command string. Field initialisers build the group and import
 * key once the superclass constructor returns, and the constructor then builds the input key,
 * letting an ObjectKeyAppender add its own builder steps before the key is finished. Both keys are
 * held in one KeyContainer, which answers key lookups and resets them to defaults.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Collection;
import java.util.Set;

/**
 * A container holding the steps to describe workflow input
 */
public final class InputWorkflowElementInterpreter extends AlgoParametersInterpreter {

    public static final String INPUT_GROUP_CAPTION = "Input";
    /**
     * Assigned in a field initialiser, which runs after super(parameters) and before the
     * constructor body, so the group exists when the input key is placed in it.
     */
    private final ParameterGroup theGroup = ParameterGroup.singleChildOf("input-workflow-group", "Workflow Input", INPUT_GROUP_CAPTION);

    public final ClcObjectKey inputKey;
    /**
     * Hidden from the parameter groups and null by default, so a workflow input works without an
     * importer unless one is set.
     */
    public final StringKey importCommandKey = ((StringKeyBuilder)((StringKeyBuilder)((StringKeyBuilder)((StringKeyBuilder)((StringKeyBuilder)((StringKeyBuilder)Keys.newStringKey(this, "importCommand")
		.labelled("Import Command"))
		.describedAs("The importer to use for on-the-fly import of input data."))
		.defaultsToNull())
		.optional())
		.workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT))
		.inGroup(ParameterGroup.HIDDEN))
		.done();

    private final KeyContainer keys;

    public InputWorkflowElementInterpreter(final AlgoParameters parameters, final ObjectKeyAppender objectKeyAppender) {
	super(parameters);

	final ClcObjectKeyBuilder builder = Keys.newClcObjectKey(this, "workflowinput");
	builder.labelled("Workflow Input");
	builder.defaultsToNull();
	builder.inGroup(theGroup);
	builder.mandatory();
	// The appender runs after label, default, group and mandatory flag have been applied but
	// before done, so it can add to or override those settings.
	objectKeyAppender.additionalSteps(builder);
	inputKey = builder.done();
	// The container is built only after both keys exist; setToDefault, getKeys and getKeyObjects
	// all work through it.
	keys = new KeyContainer(new Key[]{inputKey, importCommandKey});
    }

    public InputWorkflowElementInterpreter(final AlgoParameters parameters) {
	// Uses an appender that leaves the builder unchanged, giving the plain input key.
	this(parameters, NullObjectKeyAppender.INSTANCE);
    }

    @Override
    public void setToDefault() {
	keys.setToDefault();
    }

    public Set<String> getKeys() {
	return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
	return keys.getKeys();
    }

    public String getClassKey() {
	return "inputworkflowelementinterpreter";
    }

    /**
     * Allows callers to do additional work on the internal ClcObjectKey builder.
     */
    public interface ObjectKeyAppender {
	/**
	 * Called after the builder has already been pre-modified.
	 *
	 * @param builder the builder
	 */
	void additionalSteps(final ClcObjectKeyBuilder builder);
    }

    /**
     * A shared instance of the no-op appender serves every constructor call that passes no
     * appender of its own.
     */
    private static class NullObjectKeyAppender implements ObjectKeyAppender {

	public static final ObjectKeyAppender INSTANCE = new NullObjectKeyAppender();

	@Override
	public void additionalSteps(final ClcObjectKeyBuilder builder) {
	    // Intentionally left blank.
	}

    }

}
