/*
 * Selects the whole residue range of the sequence named in the context menu, registered in the
 * name groups of the sequence-type, cluster, BLAST and list editors. setContext only records the
 * sequence. execute replaces that sequence's selection with a region from position 0 to its
 * length.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;

import java.awt.event.ActionEvent;

public class SelectSequenceAction extends AbstractSequenceTypeNameAction {

    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 4051273543717620002L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(SequenceClusterNameActionGroup.SELECTED_SEQUENCE).addAction(this);
        manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
    }

    /**
     * The editor argument is not stored; execute works only on the sequence, which must be set
     * here first.
     */
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {
        this.sequence = sequence;
    }

    public int getPreferredMenuLocation() {
        return 7;
    }

    @Override
    protected void execute(ActionEvent e) {
        // For a sequence of length 100 this sets Region(0, 100), spanning from its start to its
        // length.
        sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
    }

    public String getName() {
        return "Select Sequence";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "SelectSequenceAction";
    }
}
