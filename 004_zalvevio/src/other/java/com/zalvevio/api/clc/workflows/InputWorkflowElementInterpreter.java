/*
 * Defines the parameter keys of a workflow input element: a mandatory object key named
 * "workflowinput" in its own single-child group, and an optional import command string key in the
 * hidden group. The ObjectKeyAppender hook lets callers add builder steps to the object key before
 * it is built. Both keys go into one KeyContainer, which setToDefault, getKeys and getKeyObjects
 * then use.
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

import java.util.Collection;
import java.util.Set;

/**
 * Parameter interpreter for Input elements to a workflow
 */
public final class InputWorkflowElementInterpreter extends AlgoParametersInterpreter {

    /**
     * Called once per construction with the object key builder after the label, default, group and
     * mandatory steps are set and before done(), so an implementation can add to those settings or
     * override them.
     */
    public static interface ObjectKeyAppender {
        void additionalSteps(ClcObjectKeyBuilder builder);
    }

    private static class NullObjectKeyAppender implements ObjectKeyAppender {
        /**
         * Shared do-nothing appender used by the single-argument constructor.
         */
        public static final ObjectKeyAppender INSTANCE = new NullObjectKeyAppender();

        @Override
        public void additionalSteps(ClcObjectKeyBuilder builder) {
            // Noop
        }
    }

    /**
     * Assigned in the constructor, not in an initializer, because building it depends on the
     * appender argument.
     */
    public final ClcObjectKey inputKey;
    /**
     * Field initializers run after super(parameters) and before the rest of the constructor body,
     * so this group already exists when inGroup(theGroup) is called.
     */
    private final ParameterGroup theGroup = ParameterGroup.singleChildOf("input-workflow-group", "Workflow Input", "Input");

    /**
     * Sits in ParameterGroup.HIDDEN, is optional and defaults to null;
     * unlockedInWorkflowsByDefault(true) is set on the builder.
     */
    public final StringKey importCommandKey = ((StringKeyBuilder) Keys.newStringKey(this, "importCommand")
            .labelled("Import Command")
            .describedAs("The import command to use for importing the input")
                .defaultsToNull()
                .optional()
                .unlockedInWorkflowsByDefault(true)
                .inGroup(ParameterGroup.HIDDEN))
            .done();

    private final KeyContainer keys;

    /**
     * Constructs an interpreter holding the given parameters
     *
     * @param parameters the parameters to use
     */
    public InputWorkflowElementInterpreter(AlgoParameters parameters) {
        this(parameters, NullObjectKeyAppender.INSTANCE);
    }

    /**
     * Constructs an interpreter holding the given parameters
     *
     * @param parameters the parameters to use
     * @param appender used to append additional steps to the objectKey
     */
    public InputWorkflowElementInterpreter(AlgoParameters parameters,
                                           ObjectKeyAppender appender) {
        super(parameters);

        ClcObjectKeyBuilder objectKeyBuilder = Keys.newClcObjectKey(this, "workflowinput");
        objectKeyBuilder.labelled("Workflow Input");
        objectKeyBuilder.defaultsToNull();
        objectKeyBuilder.inGroup(theGroup);
        objectKeyBuilder.mandatory();
        // Runs after the standard steps and before done(), so whatever it sets takes effect in the
        // built key.
        appender.additionalSteps(objectKeyBuilder);
        inputKey = objectKeyBuilder.done();

        // The container holds exactly these two keys, and every key-related method below works
        // through it.
        keys = new KeyContainer(inputKey, importCommandKey);
    }

    @Override
    public void setToDefault() {
        // Resets both keys; import command goes back to null, and the input key goes back to null
        // unless the appender changed its default.
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public String getClassKey() {
        // Fixed identifier for this interpreter type, not tied to any parameter value.
        return "inputworkflowelementinterpreter";
    }

}
