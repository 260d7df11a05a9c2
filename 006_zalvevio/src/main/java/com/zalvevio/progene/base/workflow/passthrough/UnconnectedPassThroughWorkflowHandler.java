/*
 * Wraps an editable workflow handler that is not yet linked to anything, so it can stand in for a
 * pass-through handler before its concrete type is known. Types and the modifying flag are read
 * from the wrapped handler on each call, while the multiplicity is fixed.
 */
package com.zalvevio.progene.base.workflow.passthrough;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;

/**
 * A pass-through handler that has not yet been connected. As such, it does not have a 
 * concrete known type yet.
 *
 */
class UnconnectedPassThroughWorkflowHandler extends PassThroughWorkflowHandlerBase {
    
    private final EditableWorkflowHandler passThroughHandler;
    
    public UnconnectedPassThroughWorkflowHandler(EditableWorkflowHandler passThroughHandler) {
        this.passThroughHandler = passThroughHandler;
    }

    @Override
    public List<String> getTypes() {
        return passThroughHandler.getTypes();
    }

    @Override
    public Multiplicity getMultiplicity() {
        // Fixed rather than taken from the wrapped handler, so any number of connections is
        // allowed while the handler stays unconnected.
        return Multiplicity.ZERO_OR_MORE;
    }

    @Override
    public boolean isModifying() {
        return passThroughHandler.isModifying();
    }

    @Override
    public String toString() {
        return "UnconnectedPassThrough";
    }
    
    public static UnconnectedPassThroughWorkflowHandler forUnconnectedPassThrough(
            EditableWorkflowHandler passThroughHandler) {
        return new UnconnectedPassThroughWorkflowHandler(passThroughHandler);
    }
    
}
