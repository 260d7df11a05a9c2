/*
 * Creates undoable edits that add or remove workflow elements or connections, all bound to the one
 * writeable passed at construction. The boolean given to each edit selects adding (true) or
 * removing (false). The element and connection methods differ only in the edit class and that
 * flag.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowWriteable;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

import java.util.Collection;

public final class WorkflowEditFactory {
    /**
     * Every edit created by this factory acts on this same target.
     */
    private final EditableWorkflowWriteable writeable;
    public static boolean undoEnabled;

    public WorkflowEditFactory(EditableWorkflowWriteable writeable) {
        this.writeable = writeable;
    }

    public ClcUndoableEdit createAddElementsEdit(Collection<EditableWorkflowElement> elements) {
        return new ElementsUndoableEdit(this.writeable, elements, true);
    }

    public ClcUndoableEdit createRemoveElementsEdit(Collection<EditableWorkflowElement> elements) {
        return new ElementsUndoableEdit(this.writeable, elements, false);
    }

    public ClcUndoableEdit createAddConnectionsEdit(Collection<EditableWorkflowConnection> connections) {
        return new ConnectionsUndoableEdit(this.writeable, connections, true);
    }

    public ClcUndoableEdit createRemoveConnectionsEdit(Collection<EditableWorkflowConnection> connections) {
        return new ConnectionsUndoableEdit(this.writeable, connections, false);
    }
}
