/*
 * Adds a debug menu action that builds a read mapping from text typed into a dialog. execute shows
 * a modal text area. Only after the user confirms does it split the text into lines, pass them to
 * the sequence cluster factory, install the cluster's alignment and consensus, and open the result
 * in the current workspace.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JTextArea;

public class CreateReadMappingAction extends DefaultClcAction {

	private static final long serialVersionUID = 1590849664518722215L;

	public CreateReadMappingAction() {
	}

	public String getClassKey() {
		return "create read mapping";
	}

	public String getName() {
		return "Create Read Mapping";
	}

	public boolean invokesDialog() {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	
	protected void execute(ActionEvent e) throws Exception {
		ClcDialog dialog = new ClcDialog(getManager().getCurrentMainFrame(), "Done", null, null);
		dialog.setTitle("Create Read Mapping");
		JTextArea panel = new JTextArea(10, 40);
		// A monospaced font keeps the characters of successive lines in the same columns while
		// typing.
		panel.setFont(Font.decode("Monospaced"));
		dialog.setComponent(panel);
		// Being modal, setVisible blocks until the dialog closes, so getLastUserResponse is final
		// when checked below.
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
		if (dialog.getLastUserResponse() == ClcDialog.USER_CONFIRMED) {
			String lines[] = StringTools.split(panel.getText(), '\n');
			// The first line is passed as its own argument and lines two onward as an array; no
			// other parsing happens here.
			AssemblySequenceCluster mapping = FactoryManager.getInstance().getSequenceClusterFactory().createSequenceCluster(lines[0], (String[])ArrayTools.getSubArray(lines, 1, lines.length));
			mapping.startNoUndoBlock();
			mapping.setName("New read mapping");
			// Matches are ordered by alignment start before the global alignment and consensus are
			// installed, all inside the no-undo block.
			mapping.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, ConflictResolutionMode.DEFAULT, true, NullActivity.INSTANCE);
			mapping.endNoUndoBlock();
			getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { mapping });
		}
	}


}
