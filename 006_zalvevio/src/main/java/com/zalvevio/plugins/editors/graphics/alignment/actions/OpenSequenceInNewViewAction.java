/*
 * Opens the sequence the menu was opened on in a new bottom split of the editor area. init
 * registers the action in four name-action groups: alignment, sequence list, sequence cluster, and
 * the group found under "BlastNameActionGroup". setContext decides whether the action is enabled.
 * execute then opens the view and copies the source editor's state into the new editor on the
 * event queue.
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
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/** This class opens the selected sequence in a new view */
public class OpenSequenceInNewViewAction extends AbstractSequenceTypeNameAction {


	private static final long serialVersionUID = 8450543160246773299L;

	public static final String PLUGIN_GROUP = "free";


	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// A single instance is added to every group, so the same action object serves each of
		// these editors.
		manager.getActionManager().findActionGroup(AlignmentNameActionGroup.SELECTED_SEQUENCE).addAction(this);
		manager.getActionManager().findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
		manager.getActionManager().findActionGroup(SequenceClusterNameActionGroup.SELECTED_SEQUENCE).addAction(this);
		manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
	}


	@Override
	public String getName() {
		return "Open Sequence";
	}


	@Override
	public int getPreferredMenuLocation() {
		return 8;
	}


	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		super.setContext(editor, sequence);
		if (editor instanceof FreeBlastEditor) {
			// In a FreeBlastEditor the action is enabled only when the sequence is the very object
			// returned as the cluster's main sequence. The check compares by reference, not by
			// equality.
			setEnabled(sequence == ((FreeBlastEditor) editor).getCluster().getMainSequence());
		} else {
			setEnabled(true);
		}
	}


	@Override
	protected void execute(ActionEvent event) {
		EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		// When no editor area is current, nothing opens.
		if (ea != null) {
			final Editor e = ea.doBottomSplit(new ClcObject[]{sequence});
			// The state copy is deferred to the Swing event thread. It runs only when the new
			// editor is a SequenceTypeEditor, which also rules out null.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if (e instanceof SequenceTypeEditor) {
						((SequenceTypeEditor) e).setState(editor.getState());
					}
				}
			});
		}
	}


	@Override
	public double getVersion() {
		return 1;
	}


	@Override
	public String getClassKey() {
		return "OpenSequenceInNewViewAction";
	}


	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/open_this_sequence_in_new_view");
	}
}
