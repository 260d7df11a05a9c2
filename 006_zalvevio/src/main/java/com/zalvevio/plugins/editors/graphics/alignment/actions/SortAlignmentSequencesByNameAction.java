/*
 * Sorts an alignment's sequences alphabetically on their displayed names as one undoable step.
 * execute checks rearrange permission, takes the name formatter selected in the editor's layout
 * model, and hands both to sortByName. That static method builds the permutation and applies it
 * unless it is the identity. It records a history entry inside an undo and event block, and can be
 * called from this package without an action instance.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequencePermutations;

import java.awt.event.ActionEvent;

public class SortAlignmentSequencesByNameAction extends AbstractSequenceTypeNameAction
{

    private static final long serialVersionUID = -3435733976217514862L;
    public static final String PLUGIN_GROUP = "free";

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup(AlignmentNameActionGroup.ALL_SEQUENCES).addAction(this);
    }

    public String getName()
    {
        return "Sort Alphabetically on Name";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "SortAlignmentSequencesByNameAction";
    }

    public int getPreferredMenuLocation()
    {
        return 37;
    }

    protected void execute(ActionEvent e)
    {
        Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment, manager.getCurrentMainFrame()))
            return;
        // The editor must also be a SequenceTypeCanvasRendererContext. Sorting follows the names
        // produced by the currently selected formatter rather than a fixed name field.
        SequenceNameFormatter formatter = ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getSelectedFormatter();
        sortByName(alignment, formatter, manager);
    }

    /**
     * The ApplicationContext is used only for the history entry. Callers must seek permission
     * themselves, as execute does before calling this.
     */
    static void sortByName(Alignment alignment, SequenceNameFormatter formatter, ApplicationContext applicationContext)
    {
        int len = alignment.getSequenceCount();
        // The lambda reads sequences straight from the alignment, so the permutation reflects its
        // order at the moment of sorting.
        Permutation p = MultiSequencePermutations.getSortByName(len, i -> alignment.getSequence(i), formatter);
        alignment.startUndoAndEventBlock("sort by name");
        // An already sorted alignment yields the identity and is not rearranged, but it still gets
        // its history entry.
        if (!p.isIdentity())
            alignment.rearrangeSequences(p);
        alignment.addHistory(new HistoryEntry("Sorted sequences by name", applicationContext));
        alignment.endUndoAndEventBlock();
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
