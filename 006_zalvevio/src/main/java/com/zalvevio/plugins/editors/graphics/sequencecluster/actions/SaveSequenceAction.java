/*
 * Adds a "Download and Save" action to the same BLAST name group, with the same enabling rules as
 * Download and Open. On execute it resolves the database and NCBI id the same way, then asks the
 * user for a save location with a wizard-like panel. It hands a library DownloadProcess a
 * BusyClcObject placeholder, whose destination is the selected folder or the parent of the
 * selected element. The process is attached to the placeholder as its controlling process rather
 * than started here.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.actions;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.clc.search.actions.DownloadProcess;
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

/**
 * Downloads a sequence from NCBI.
 */
public class SaveSequenceAction extends AbstractSequenceTypeNameAction {

	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = -1039809688530320646L;

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);

	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {

		super.setContext(editor, sequence);

		// Casts and enabling rules match DownloadSequenceAction: no local runs, no query sequence,
		// no "lcl" or "gnl" hit ids.
		BlastOutput blastOutput = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
		setEnabled(
				!"local".equals(blastOutput.getRid()) && ((FreeSequenceClusterEditor) editor).getCluster().getMainSequence() != sequence
						&& blastOutput.getHit(sequence).getId().indexOf("lcl") == -1
						&& blastOutput.getHit(sequence).getId().indexOf("gnl") == -1);
		if (!isEnabled())
			putValue("ShortDescription", "Cannot download query sequence");
	}

	protected void execute(ActionEvent e) {
		BlastOutput blastOutput = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
		blastOutput.getHsp(sequence);
		BlastHit hit = blastOutput.getHit(sequence);

		if (sequence != null) {

			String db = null;

			String program = blastOutput.getProgram();

			// Only "blastn" and "tblastn" select the nucleotide database; all other programs use
			// the protein one.
			if (program.equals("blastn") || program.equals("tblastn")) {
				db = DatabaseChoice.NUCLEOTIDE.getDbName();
			} else {
				db = DatabaseChoice.PROTEIN.getDbName();
			}

			boolean isSnp = false;
			String id = hit.getId();

			if (id != null) {
				id = GenbankToolsBase.getIdFromIdString(id);
			}

			// The null check is needed here because the SNP test runs before the null-id error
			// below.
			if (id != null && id.toLowerCase().indexOf("snp|rs") != -1) {
				isSnp = true;
			}

			if (id == null) {
				ClcMessages.showError(manager.getCurrentMainFrame(), "Not an NCBI Entry",
						"It was not possible to find a NCBI accession number for this sequence.");
				return;
			}

			// A named placeholder object is passed to the save panel as the element being saved.
			BusyClcObject busyModel = BusyClcObject.createNamed();
			SaveAsPanel panel = SaveAsPanel
					.getWizardLikeSavePanel(manager.getCurrentMainFrame(), new ClcObject[] { busyModel },
							manager, "Select location for element(s)", false, "");

			if (panel != null) {

				panel.register();

				// A final copy is needed because id is reassigned above and so cannot be captured
				// by the anonymous subclass.
				final String fid = id;

				// The anonymous subclass only overrides the description and tooltip so that they
				// show the NCBI id.
				DownloadProcess process = new DownloadProcess(getManager(), db, new String[] { id }, busyModel, 1) {

					@Override
					public String getDescription() {
						return "Downloading " + fid;
					};

					@Override
					public String getDescToolTip() {
						return "Downloading " + fid + " from NCBI";
					}
				};

				process.setSnp(isSnp);

				// Links the placeholder to the process that fills it.
				busyModel.setControllingProcess(process);

				ClcObject[] selectedObjects = panel.getSelectedObjects();

				if (selectedObjects != null && selectedObjects.length > 0) {
					ClcObject clcObject = selectedObjects[0];

					PersistenceContainer pc;
					// A selected folder is used as the container directly; any other element saves
					// into its parent.
					if (clcObject instanceof FolderObject) {
						pc = ((FolderObject) clcObject).getPersistenceContainer();
					} else {
						pc = clcObject.getParent();
					}

					busyModel.setDestination(pc);
				} else {
					// With nothing selected, no destination is set and only this message is shown.
					ClcMessages.showInformation(manager.getCurrentMainFrame(),
							"You have to select an element to save into", "Save error");
				}

				// The panel is released whether or not a destination was chosen.
				panel.deRegister();
				panel.cleanNavigators();
				panel.cleanup();
			}

		}
	}

	@Override
	public String getName() {
		return "Download and Save";
	}

	@Override
	public double getVersion() {
		return 1.0;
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
