/*
 * Reorders an alignment's sequences by their marked status as one undoable step. After asking for
 * rearrange permission, it builds a permutation from the editor's mark state. It applies that
 * permutation inside an undo and event block and records a history entry.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequencePermutations;

import java.awt.event.ActionEvent;

public class SortAlignmentSequencesByMarkAction extends AbstractSequenceTypeNameAction
{

    private static final long serialVersionUID = -2742257869628135343L;
    public static final String PLUGIN_GROUP = "free";

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup(AlignmentNameActionGroup.ALL_SEQUENCES).addAction(this);
    }

    public String getName()
    {
        return "Sort by Marked Status";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "SortAlignmentSequencesByMarkAction";
    }

    public int getPreferredMenuLocation()
    {
        return 39;
    }

    protected void execute(ActionEvent e)
    {
        Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();
        // A refusal returns before the block opens, leaving the alignment and its history
        // untouched.
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment, manager.getCurrentMainFrame()))
            return;
        int len = alignment.getSequenceCount();
        // The lambda asks the editor, when called, whether row i is marked.
        // MultiSequencePermutations derives the order from those len answers.
        Permutation p = MultiSequencePermutations.getSortByMarked(len, i -> ((MultiSequenceEditor) editor).isMarked(i));
        alignment.startUndoAndEventBlock("sort by marked status");
        // An identity permutation skips rearrangeSequences, yet the history entry below is still
        // added. A run that passes the permission check therefore leaves an entry even when
        // nothing moved.
        if (!p.isIdentity())
            alignment.rearrangeSequences(p);
        alignment.addHistory(new HistoryEntry("Sorted sequences by marked status", manager));
        alignment.endUndoAndEventBlock();
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
