/*
 * A workflow element holding a constant value that has no input or output handlers, no parameter
 * keys and no command id. It ignores connection checks, marks itself with an UNKNOWN validity
 * whenever it is adapted, and serializes through a ConstantValueElementValue.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.workflow.ConstantValueElementValue;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.progene.base.workflow.editor.ElementValidState;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link AbstractWorkflowElement} containing a constant value.
 */
public class ConstantValueWorkflowElement extends AbstractWorkflowElement {
    @Override
    public void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> reporter) {
    }

    @Override
    public List<EditableWorkflowHandler> getOutputHandlers() {
        return Collections.emptyList();
    }

    @Override
    public List<EditableWorkflowHandler> getInputHandlers() {
        return Collections.emptyList();
    }

    @Override
    public String getCommandId() {
        // Returns null, unlike the algo element, which returns an empty string when it has no
        // algo.
        return null;
    }

    @Override
    protected void innerAdapt() {
        // No adapter lookup happens here, so validity is always UNKNOWN after adapting.
        valid = ElementValidState.UNKNOWN;
    }

    @Override
    protected ParameterWorkflowElementValue getWriteReplaceValue() {
        return new ConstantValueElementValue();
    }

    @Override
    protected Collection<Key<?>> getKeys() {
        return CreateList.of();
    }

    @Override
    protected Collection<Key<?>> getDefaultKeys() {
        return CreateList.of();
    }
}
