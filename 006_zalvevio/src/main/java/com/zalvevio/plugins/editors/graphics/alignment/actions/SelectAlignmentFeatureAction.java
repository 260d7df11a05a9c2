/*
 * Selects the region of one annotation in the alignment view. execute finds the row holding the
 * action's sequence. It then sets both the selection and the active position to the feature's
 * region on that row, with the editor's follow-selection suspended around the change.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SelectAlignmentFeatureAction extends AbstractSequenceTypeFeatureAction
{

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -8608091159359947078L;

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup("AlignmentFeatureOpenActionGroup").addAction(this);
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "SelectAlignmentFeatureAction";
    }

    public String getName()
    {
        return "Select Annotation";
    }

    public int getPreferredMenuLocation()
    {
        return 10;
    }

    protected void execute(ActionEvent e)
    {
        AlignmentEditor alignmentEditor = (AlignmentEditor) editor;
        Alignment alignment = ((AlignmentCanvasRendererContext) alignmentEditor).getEditorModel().getAlignment();
        alignmentEditor.suspendFollowSelection();
        int sequenceNumber = -1;
        // Rows are matched by object identity, not equals, and the scan stops at the first hit. If
        // no row holds that exact object, sequenceNumber stays -1 and is passed on as is.
        for (int i = 0; i < alignment.getSequenceCount(); i++)
            if (alignment.getSequence(i) == sequence)
            {
                sequenceNumber = i;
                break;
            }
        // The active position moves together with the selection, while follow-selection is still
        // suspended.
        alignment.getSelection().setSelectionAndActivePosition(sequenceNumber, featureInfo.region);
        alignmentEditor.resumeFollowSelection();
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
