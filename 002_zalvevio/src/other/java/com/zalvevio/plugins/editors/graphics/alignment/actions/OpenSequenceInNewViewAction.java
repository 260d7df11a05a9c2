/*
 * Opens the sequence that a name action was invoked on in a new bottom split view. init registers
 * the action in four name action groups: alignment, sequence list, sequence cluster and blast.
 * setContext enables it everywhere except in a FreeBlastEditor, where only the cluster's main
 * sequence qualifies. execute opens the sequence in a new editor, then copies the source editor's
 * state onto it on a later pass of the Swing event queue.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Open the selected sequence in a new bottom split view.
 *
 */
public class OpenSequenceInNewViewAction extends AbstractSequenceTypeNameAction {

    /**
     * Empty constructor.
     */
    public OpenSequenceInNewViewAction() {
        super();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Registration in each group lets one action instance serve every editor type whose name
        // menu uses these keys.
        manager.getActionManager().findActionGroup("AlignmentNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
    }

    @Override
    public String getName() {
        return "Open Sequence";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 22;
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {
        super.setContext(editor, sequence);
        // The check is a reference comparison with the cluster's main sequence. Any other sequence
        // in a blast editor gets a disabled action, while the sequence in any other editor type
        // always gets an enabled one.
        if (editor instanceof FreeBlastEditor) {
            this.setEnabled(sequence == ((FreeBlastEditor) editor).getCluster().getMainSequence());
        } else
            this.setEnabled(true);
    }

    protected void execute(ActionEvent e) {
        // With no current editor area there is nowhere to split, so nothing is opened.
        EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if (editorArea == null)
            return;

        // The stored sequence itself, not a copy made here, is handed to the new split.
        final Editor openedEditor = editorArea.doBottomSplit(new ClcObject[] {this.sequence});
        // The state copy is deferred so it runs after doBottomSplit has returned. It applies only
        // when the new editor is a SequenceTypeEditor; any other editor keeps its own state.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (openedEditor instanceof SequenceTypeEditor)
                    ((SequenceTypeEditor)openedEditor).setState(editor.getState());
            }
        });
    }

    private static final long serialVersionUID = 8450543160246773299L;

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "OpenSequenceInNewViewAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/open_this_sequence_in_new_view");
    }

    public static final String PLUGIN_GROUP = "free";
}
