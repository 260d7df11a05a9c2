/*
 * Runs the reassemble wizard from the assembly canvas's context menu, in
 * "AssemblyCanvasActionGroup" at position 4. The input is the object of the editor passed to
 * setContext, not a user selection.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeCanvasAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

public class ReassembleContigContextAction extends ReassembleContigAction implements SequenceTypeCanvasAction {
    private static final long serialVersionUID = 3685869214474187398L;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Set by setContext and cleared by cleanup. getInputObjectsFromAction dereferences it, so it
     * may only be called between those two calls.
     */
    private SequenceTypeEditor editor;

    public ReassembleContigContextAction() 
    {
    }
    
    @Override
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup").addAction(this);
    }

    @Override 
    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) { 
        // No restrictor is returned, unlike the base class; the single input comes from the editor
        // instead.
        return null;
    }
    
    @Override 
    protected ClcObject[] getInputObjectsFromAction() { 
        // Wraps the editor's one object as the only input.
        return new ClcObject[]{editor.getObject()};
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }
    
    @Override
    public String getClassKey() {
        return "ReassembleContigContextAction";
    }

    @Override
    public void cleanup() {
        editor = null;
    }
    
    @Override
    public void setContext(SequenceTypeEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean isToolBoxAction() {
        return false;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 4;
    }
}
