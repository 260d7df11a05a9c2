/*
 * Adds a Download and Save command for hits shown in a BLAST result editor. setContext decides for
 * each sequence whether the command can run. execute resolves the hit's accession, asks the user
 * for a save location, and hands a download process to a placeholder object that then receives the
 * chosen destination. The editor passed in is cast to FreeSequenceClusterEditor and its cluster to
 * BlastOutput, so both methods expect that editor.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.actions;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.clc.search.actions.DownloadProcess;
import com.zalvevio.api.clc.search.ncbi.EntrezQuery;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SaveSequenceAction extends AbstractSequenceTypeNameAction {

	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = -1039809688530320646L;

	public SaveSequenceAction() {
		super();
	}

	@Override
	public void init(WorkbenchManager m) {
		super.init(m);
		// add this action to the BlastNameActionGroup
		m.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor newEditor, Sequence seq) {
		super.setContext(newEditor, seq);
		final BlastOutput cluster = (BlastOutput) ((FreeSequenceClusterEditor) newEditor).getCluster();
		final boolean isResultsFromLocalBlast = "local".equals(cluster.getRid());
		setEnabled(!isResultsFromLocalBlast
				&& ((FreeSequenceClusterEditor) newEditor).getCluster().getMainSequence() != seq
				&& cluster.getHit(seq).getId().indexOf("lcl") == -1
				&& cluster.getHit(seq).getId().indexOf("gnl") == -1);
		if (!isEnabled())
			this.putValue(Action.SHORT_DESCRIPTION, "Cannot download query sequence");
	}

	protected void execute(ActionEvent evt) {

		final BlastOutput cluster = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
		cluster.getHsp(sequence);
		final BlastHit hitSequence = cluster.getHit(sequence);

		if (null != sequence) {

			String database = null;

			// blastn and tblastn search nucleotide databases, so their hits are fetched from the
			// nucleotide database. Every other program, for example blastp, is fetched from the
			// protein database.
			final String prog = cluster.getProgram();
			if (prog.equals("blastn") || prog.equals("tblastn"))
				database = EntrezQuery.NUCLEOTIDE.getDbName();
			else
				database = EntrezQuery.PROTEIN.getDbName();

			boolean isSnp = false;

			String fid = hitSequence.getId();
			if (null != fid)
				fid = GenbankToolsBase.getIdFromIdString(fid);

			// An id whose lowercase form contains "snp|rs" is flagged, so the download process is
			// told it is a SNP record.
			if (null != fid && fid.toLowerCase().indexOf("snp|rs") != -1)
				isSnp = true;
			if (null == fid) {
				ClcMessages.showError(
						manager.getCurrentMainFrame(),
						"Not an NCBI Entry",
						"It was not possible to find a NCBI accession number for this sequence.");
				return;
			}

			// Placeholder that stands for the download while it runs. It is offered to the save
			// panel and later receives the controlling process and the destination.
			BusyClcObject parent = BusyClcObject.createNamed();

			SaveAsPanel sp = SaveAsPanel
					.getWizardLikeSavePanel(manager.getCurrentMainFrame(),
							new ClcObject[] { parent },
							manager, "Select location for element(s)", false, "");

			if (null != sp) {

				sp.register();

				// fid is reassigned above, so this final copy lets the anonymous subclass capture
				// the id for its description strings.
				final String fid2 = fid;

				DownloadProcess downloadProcess = new DownloadProcess(getManager(), database, new String[] { fid }, parent, 1) {

					@Override
					public String getDescription() {
						return "Downloading gi|" + fid2;
					}

					@Override
					public String getDescToolTip() {
						return "Downloading gi|" + fid2 + " from NCBI";
					}
				};
				downloadProcess.setSnp(isSnp);
				parent.setControllingProcess(downloadProcess);
				// The first selected element decides the destination. A folder saves into its own
				// container, and any other element saves into its parent.
				ClcObject[] selectedElements = sp.getSelectedObjects();
				if (selectedElements != null && selectedElements.length > 0) {
					ClcObject selectedObject = selectedElements[0];
					PersistenceContainer dest = null;
					if (selectedObject instanceof FolderObject) {
						dest = ((FolderObject) selectedObject).getPersistenceContainer();
					} else {
						dest = selectedObject.getParent();
					}
					parent.setDestination(dest);
				} else {
					ClcMessages.showInformation(SwingUtilities
							.windowForComponent((JComponent) evt.getSource()),
							"You have to select an element to save into", "Save error");
				}

				// The panel is deregistered and cleaned up whether or not a destination was
				// chosen.
				sp.deRegister();
				sp.cleanNavigators();
				sp.cleanup();
			}
		}
	}

	@Override
	public String getName() {
		return "Download and Save";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "SaveSequenceAction";
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/download_and_save");
	}
}
