/*
 * Selects a whole aligned sequence row: the row of the action's sequence, from column 0 to the
 * alignment length.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SelectAlignmentSequenceAction extends AbstractSequenceTypeNameAction
{

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -2492066635469032557L;

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup(AlignmentNameActionGroup.SELECTED_SEQUENCE).addAction(this);
    }

    public int getPreferredMenuLocation()
    {
        return 7;
    }

    protected void execute(ActionEvent e)
    {
        // The editor must implement both AlignmentEditor and AlignmentCanvasRendererContext for
        // these casts to succeed.
        AlignmentEditor alignmentEditor = (AlignmentEditor) editor;
        Alignment alignment = ((AlignmentCanvasRendererContext) alignmentEditor).getEditorModel().getAlignment();
        // The row comes from getSequenceNumber rather than a scan. The region spans the full
        // width, so an alignment of length 350 gives Region(0, 350) on that row. Only the
        // selection is set; follow-selection is not suspended here.
        alignment.getSelection().setSelection(alignment.getSequenceNumber(sequence), new Region(0, alignment.getLength()));
    }

    public String getName()
    {
        return "Select Sequence";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "SelectAlignmentSequenceAction";
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
