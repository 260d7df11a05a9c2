/*
 * Deletes the sequences the user has marked in an alignment editor. On each setContext, a helper
 * checks whether marked sequences may be deleted, and any message it returns disables the action
 * and becomes its tooltip. On execute, the same helper supplies the marked row indices, which go
 * to AlignmentEditorTools.deleteSequences. The helper reads mark visibility, mark state and
 * sequence count through the action's current editor. It therefore gives meaningful answers only
 * after setContext has stored an editor.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.RemoveMarkedSequencesHelper;

import java.awt.event.ActionEvent;

public class RemoveMarkedAlignmentSequencesAction extends AbstractSequenceTypeNameAction
{

    private static final long serialVersionUID = -2742257869628135343L;
    public static final String PLUGIN_GROUP = "free";

    /**
     * A non-static inner helper bound to this action instance, so it consults whatever editor the
     * action currently holds.
     */
    private final RemoveMarkedAlignmentSequencesHelper removeMarkedSequencesHelper = new RemoveMarkedAlignmentSequencesHelper();

    @Override
    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup(AlignmentNameActionGroup.MARKED_SEQUENCES).addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence)
    {
        super.setContext(editor, sequence);
        // The editor must be both an AlignmentEditor and an AlignmentCanvasRendererContext; any
        // other editor fails here with a ClassCastException.
        AlignmentEditor alignmentEditor = (AlignmentEditor) editor;
        AlignmentEditorModel editorModel = ((AlignmentCanvasRendererContext) alignmentEditor).getEditorModel();
        Alignment alignment = editorModel.getAlignment();
        String validateMessage = removeMarkedSequencesHelper.validateCanDeleteMarked(alignment);
        // A null message means deletion is allowed; any text both disables the action and becomes
        // its tooltip.
        if (validateMessage != null)
        {
            setEnabled(false);
            putValue(SHORT_DESCRIPTION, validateMessage);
        }
        else
        {
            setEnabled(true);
            putValue(SHORT_DESCRIPTION, null);
        }
    }

    public String getName()
    {
        return "Delete Marked Sequences";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "RemoveMarkedAlignmentSequences";
    }

    public int getPreferredMenuLocation()
    {
        return 26;
    }

    protected void execute(ActionEvent e)
    {
        // The alignment is re-read from the editor model at run time rather than reusing the one
        // seen in setContext.
        Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();

        // Indices are row positions in the alignment, bounded by the count the helper gets from
        // getSequenceCount.
        final int[] sequenceIndices = removeMarkedSequencesHelper.getMarkedSequenceIndices(alignment);

        AlignmentEditorTools.deleteSequences(alignment, sequenceIndices, manager);
    }

    public static void assertCanRemoveSelectedSequencesFromAlignment()
    {

    }

    private class RemoveMarkedAlignmentSequencesHelper extends RemoveMarkedSequencesHelper<Alignment>
    {

        @Override
        protected boolean isMarksVisible()
        {
            AlignmentEditor alignmentEditor = (AlignmentEditor) RemoveMarkedAlignmentSequencesAction.this.editor;
            AlignmentEditorModel editorModel = ((AlignmentCanvasRendererContext) alignmentEditor).getEditorModel();
            SequenceLayoutModel layoutModel = editorModel.getLayoutModel();
            return layoutModel.showMark();
        }

        @Override
        protected boolean isMarked(int i)
        {
            return ((MultiSequenceEditor) RemoveMarkedAlignmentSequencesAction.this.editor).isMarked(i);
        }

        @Override
        protected int getSequenceCount(Alignment alignment)
        {
            return alignment.getSequenceCount();
        }

    }

}
