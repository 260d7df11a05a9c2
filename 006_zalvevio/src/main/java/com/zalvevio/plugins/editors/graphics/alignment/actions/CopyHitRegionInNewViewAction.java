/*
 * Opens a copy of a BLAST hit sequence in a new view, using the copy and split behaviour it
 * inherits. init registers the action in "BlastNameActionGroup". setContext disables it when the
 * editor is a FreeBlastEditor and the sequence is that cluster's main sequence, so only hit
 * sequences can be copied this way. The name, the menu position 10 and the icon path are fixed.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;

public class CopyHitRegionInNewViewAction extends AbstractCopySequenceInNewViewAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 2718655346740173985L;

    public void init(WorkbenchManager manager){
        super.init(manager);
        manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {
        super.setContext(editor,sequence);
        // The main sequence is matched by reference with !=, and for editors that are not
        // FreeBlastEditor the enabled state is left unchanged.
        if(editor instanceof FreeBlastEditor){
            setEnabled(((FreeBlastEditor)editor).getCluster().getMainSequence()!=sequence);
        }
    }

    public String getName() {
        return "Open Copy of Hit Region in New View";
    }

    /**
     * Asks for menu position 10 within the BLAST name group.
     */
    public int getPreferredMenuLocation() {
        return 10;
    }

    public double getVersion() {
        return 1;
    }

    public String getClassKey() {
        return "CopyHitRegionInNewViewAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/open_copy_of_sequence_in_new_view");
    }
}
