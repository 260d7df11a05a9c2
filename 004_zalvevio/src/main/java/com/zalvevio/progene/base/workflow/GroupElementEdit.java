/*
 * Undoable edit that puts one element into a workflow group or takes it out. The added flag
 * records which way the original change went: undo does the opposite and redo repeats it. Whenever
 * the element is added, addElement receives the saved connections along with it. The edit's
 * object, kept by the superclass, is the group given to the constructor.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class GroupElementEdit extends ClcUndoableEdit {

    @Override
    protected void performUndo() throws CannotUndoException {
        // The cast holds because the constructor hands the group to the superclass as the edit's
        // object.
        EditableWorkflowGroup object = (EditableWorkflowGroup)getObject();
        try {
        if(added) {
            object.removeElement(element);
        } else {
            object.addElement(element, connections);
        }
        } catch (CannotUndoException e) {
            // Rethrows the caught exception unchanged, so callers see the same
            // CannotUndoException.
            throw passThrough(e);
        }
    }

    /**
     * Returns its argument as is, so the catch blocks can write throw passThrough(e).
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    @Override
    protected void performRedo() throws CannotRedoException {
        EditableWorkflowGroup object = (EditableWorkflowGroup)getObject();
        try {
        if(added) {
            object.addElement(element, connections);
        } else {
            object.removeElement(element);
        }
        }catch (CannotRedoException e) {
            throw passThrough(e);
        }
    }
    
    private static final long serialVersionUID = 1L;
    
    private final EditableWorkflowElement element;
    private final boolean added;
    private final List<EditableWorkflowConnection> connections;

    GroupElementEdit(EditableWorkflowGroup group, EditableWorkflowElement element, List<EditableWorkflowConnection> connections, boolean added) {
        super(group);
        this.element = element;
        this.connections = connections;
        this.added = added;
    }

    
}
