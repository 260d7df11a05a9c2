/*
 * Adds per-sequence marking to a linear sequence editor. Each mark change goes to a
 * MultiSequenceMarkedHolder created during editor initialisation, and the editor repaints after
 * it. The holder gets the sequence count from the subclass through an inner adapter class. The
 * marks are written into and read back from the same State object that carries the superclass
 * state.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceMarkedHolder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AbstractMultiSequenceEditor<S extends MultiSequenceEditorModel> extends AbstractLinearSequenceTypeEditor<S> implements MultiSequenceEditor {

    protected MultiSequenceMarkedHolder markedHolder;

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        // Created only after the superclass has initialised; until then the field is null, so mark
        // and state calls made before initGraphicsEditorInstance would fail.
        markedHolder = new MultiSequenceEditorMarkedHolder();
    }

    @Override
    public boolean isMarked(int sequenceIndex) {
        return markedHolder.isMarked(sequenceIndex);
    }

    @Override
    public void setMarked(int sequenceIndex, boolean marked) {
        markedHolder.setMarked(sequenceIndex, marked);
        // Repaint so the new mark shows at once; isMarked only reads and does not repaint.
        repaint();
    }

    @Override
    public void setMarkedAll(boolean marked) {
        markedHolder.setMarkedAll(marked);
        repaint();
    }

    @Override
    public void invertMarks() {
        markedHolder.invertMarks();
        repaint();
    }

    /**
     * Read by the marked holder through the inner adapter below each time it needs the sequence
     * count.
     */
    protected abstract int getSequenceCount();

    @Override
    protected void setStateInner(State state) {
        super.setStateInner(state);
        // Marks load after the superclass state, from the same State that getStateInner writes
        // them into.
        markedHolder.loadFromState(state);
    }

    @Override
    protected State getStateInner() {
        State map = super.getStateInner();
        markedHolder.saveToState(map);
        return map;
    }

    /**
     * Non-static inner class, so each count request reaches the enclosing editor's current
     * getSequenceCount instead of a fixed number.
     */
    private class MultiSequenceEditorMarkedHolder extends MultiSequenceMarkedHolder {
        @Override
        protected int getSequenceCount() {
            return AbstractMultiSequenceEditor.this.getSequenceCount();
        }
    }
}
