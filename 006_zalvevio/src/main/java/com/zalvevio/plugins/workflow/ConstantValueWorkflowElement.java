/*
 * Provides a workflow node with no channels, no command id and no parameter keys; adaptation only
 * sets its state to UNKNOWN, and serialisation replaces it with a ConstantValueElementValue.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.workflow.ConstantValueElementValue;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConstantValueWorkflowElement extends AbstractWorkflowElement {

    @Override
    public void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> problems) {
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
        // Returns null, unlike the algorithm element, which returns an empty string when it has no
        // algorithm.
        return null;
    }

    @Override
    protected void innerAdapt() {
        checkValidity();
    }

    @Override
    public void checkValidity() {
        // The state is always UNKNOWN, because there is no algorithm whose version or workflow
        // support could be checked.
        valid = ElementState.UNKNOWN;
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
