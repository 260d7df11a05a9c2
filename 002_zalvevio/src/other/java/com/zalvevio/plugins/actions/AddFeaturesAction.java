/*
 * Runs an annotation job: a wizard lets the user pick objects, and on finish every sequence found
 * in them is locked against residue edits, given features by the subclass's computeFeatures on a
 * background ClcProcess, and unlocked again. Results are applied on the Swing event thread inside
 * undo blocks, with a history entry when one is given, and sequences with no result are listed in
 * one summary message. The wizard's step states are saved on each finish and restored on the next
 * run, and are also exposed through getUserState and setUserState. The sequences field is shared
 * by the wizard callback, the process thread and the event thread.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/*******************************************************************************
 *                     AddFeaturesAction
 ******************************************************************************/

/**
 * Base action that computes features for the selected sequences in a
 * background process and adds them to the sequences
 * 
 */
public abstract class AddFeaturesAction extends ClcAction implements UserSettingsStateable, PermissionController {

	private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "AddFeaturesAction");

	/***************************************************************************
	 * Instance fields
	 **************************************************************************/

	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 3674624714881990800L;

	/**
	 * Sequences being annotated
	 */
	private List<Sequence> sequences;

	/**
	 * Wizard model of the current run
	 */
	private SelectObjectsWizardModel wizardModel = null;

	/**
	 * Saved wizard step states
	 */
	private Serializable userState = null;

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	@Override
	public boolean appliesTo(final Class<?>[] types) {
		return true;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	protected final void execute(final ActionEvent evt) {

		// Kept in a field so applyFeatures can read the selection and states after the dialog
		// closes.
		wizardModel = createWizardModel();

		final ClcWizardListenerAdapter listener = new ClcWizardListenerAdapter() {

			@Override
			public void userFinishes() {
				super.userFinishes();
				// Work starts only when the user finishes; cancelling leaves the saved state and
				// the sequences untouched.
				applyFeatures();
			}
		};

		wizardModel.addListener(listener);

		// Restores the previous choices; on the first run userState is null and is passed to
		// State.fromSerializable as is.
		wizardModel.loadStepStates(State.fromSerializable(userState));

		final ClcWizardDialog wizardDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);

		wizardDialog.setVisible(true);
	}

	/**
	 * 
	 * @return the wizard model used to select the objects
	 */
	protected abstract SelectObjectsWizardModel createWizardModel();

	/**
	 * Collects the selected sequences and starts the feature process
	 */
	private void applyFeatures() {

		// States are saved first, so the choices are kept even if collecting sequences or starting
		// the process fails.
		userState = wizardModel.saveStepStates().asSerializable();

		sequences = new ArrayList<Sequence>();

		final ClcObject[] objects = wizardModel.getSelectedObjects();

		// Each selected object may hold zero or more sequences; all of them are gathered into one
		// flat list.
		for (int i = 0; i < objects.length; i++) {
			collectSequences(objects[i]);
		}

		// The lock is added before the process starts and is removed only after it ends, so
		// residues cannot be changed while features are computed.
		addPermissionControllers();

		// The process is registered with the process manager before it starts.
		final FeatureProcess featureProcess = new FeatureProcess(manager);
		manager.getProcessManager().addProcess(featureProcess);
		featureProcess.start();
	}

	private void releasePermissions() {
		removePermissionControllers();
	}

	/**
	 * @return always true
	 */
	private boolean addPermissionControllers() {
		for (final Object sequence : sequences) {
		}
		for (final Sequence sequence : sequences) {
			sequence.addPermissionController(this);
		}
		return true;
	}

	private void removePermissionControllers() {
		for (final Sequence sequence : sequences) {
			sequence.removePermissionController(this);
		}
	}

	private void collectSequences(final ClcObject object) {

		// SequenceType.ALL keeps sequences of every type; the object is wrapped in a one-element
		// array for the utility.
		sequences.addAll(SequenceTools.getSequences(SequenceType.ALL, new Object[] {object}));

	}

	/**
	 * 
	 * @param sequence
	 * @param act
	 * @return the computed features and history entry
	 * @throws PersistenceException
	 */
	protected abstract FeaturesAndHistory computeFeatures(Sequence sequence, Activity act) throws PersistenceException;

	/**
	 * 
	 * @return description of the process
	 */
	private String getProcessDescription() {
		return getName();
	}

	/**
	 * 
	 * @return tool tip of the process
	 */
	private String getProcessToolTip() {
		return getName();
	}

	@Override
	public Serializable getUserState() {
		return userState;
	}

	@Override
	public void setUserState(final Serializable state) {
		userState = state;
	}

	/***************************************************************************
	 * Permission methods
	 **************************************************************************/

	public Permissions getDeniedPermissions(final ClcObject data, final Object query) {
		// While attached, this denies changing residues and inserting or deleting them, so each
		// sequence keeps its residues while features for it are computed.
		return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
	}

	@Override
	public Permissions getNotifyPermissions(final ClcObject data, final Object query) {
		// No permission triggers a notice or a warning; only the denied set above has an effect.
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(final ClcObject data, final Object query) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		// For example, an action named Find motifs gives Find motifs is adding annotations to this
		// sequence.
		return getName() + " is adding annotations to this sequence";
	}

	/***************************************************************************
	 * Embedded classes
	 **************************************************************************/

	protected static class FeaturesAndHistory {

		/**
		 * A null or empty list counts as a failure for that sequence in run.
		 */
		private List<Feature> features;

		/**
		 * Optional; added to the sequence's history only when not null.
		 */
		private HistoryEntry historyEntry;

		public List<Feature> getFeatures() {
			return features;
		}

		public HistoryEntry getHistoryEntry() {
			return historyEntry;
		}
	}

	/*******************************************************************************
	 * FeatureProcess
	 ******************************************************************************/

	/**
	 * Process computing and adding the features for each sequence
	 */
	private class FeatureProcess extends ClcProcess {

		/**
		 * One measurer for the whole run; each sequence gets a child share of it.
		 */
		private final Activity progress = new ProgressMeasurer();

		public FeatureProcess(final WorkbenchManager manager) {
			super(manager);
		}

		@Override
		public int getProgress() {
			// Scales the measurer's 0 to 1 fraction to a percentage; 0.425 becomes 42 because the
			// cast truncates.
			return (int) (progress.getProgress() * 100.0);
		}

		@Override
		public void run() {

			// Gathers one line per failed sequence for the single summary shown at the end.
			final StringBuffer sb = new StringBuffer();

			for (final Sequence sequence : sequences) {
				try {
					// Each sequence gets an equal share of progress: with 4 sequences each child
					// gets 0.25. An empty list never enters the loop, so this division is never
					// reached with a size of zero.
					final FeaturesAndHistory featAndHist = computeFeatures(sequence, progress.getChildActivity(1.0 / sequences.size()));

					// Suspension is honoured between sequences by polling every 100 ms; an
					// interrupt ends the wait but not the run.
					while (progress.isSuspended()) {
						try {
							Thread.sleep(100);
						} catch (final InterruptedException ex) {
							break;
						}
					}

					// Stop is checked only after computeFeatures returns, so a result computed
					// just before a stop is dropped and the remaining sequences are skipped.
					if (progress.shouldStop()) {
						break;
					}

					// No result, a null list and an empty list are all reported the same way.
					if (featAndHist == null || featAndHist.getFeatures() == null || featAndHist.getFeatures().size() == 0) {

						sb.append(sequence.getName() + ": " + getFailureMessage());
						sb.append(Platform.getLineSeparator());

					} else {

						// Sequence changes are handed to the event thread, and the loop goes on to
						// the next sequence without waiting for them.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {

								String name = AddFeaturesAction.this.getName();

								String blockName;
								if (name == null || name.length() == 0) {
									blockName = "";
								} else {
									// Lower-cases only the first letter, so Find Motifs becomes
									// find Motifs; a null or empty name gives an empty block name.
									blockName = name.substring(0, 1).toLowerCase() + name.substring(1);
								}

								// Features and history go into one undo and event block, so a
								// single undo removes both.
								sequence.startUndoAndEventBlock(blockName);

								sequence.addFeatures(featAndHist.getFeatures());

								if (featAndHist.getHistoryEntry() != null) {
									sequence.addHistory(featAndHist.getHistoryEntry());
								}

								sequence.endUndoAndEventBlock();

								// A sequence with usage 0 is opened for editing in the current
								// workspace.
								if (sequence.getUsage() == 0) {
									AddFeaturesAction.this.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {sequence});
								}

							}
						});
					}
				} catch (final PersistenceException ex) {
					// A persistence failure is logged and that sequence is skipped with no line in
					// the summary.
					AddFeaturesAction.log.error("", ex);
				}
			}

			// The summary appears only when at least one sequence failed.
			if (sb.length() > 0) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						ClcMessages.showInformation(AddFeaturesAction.this.getManager().getCurrentMainFrame(), sb.toString(), "Result");
					}
				});
			}

			// Calls the base stop directly, not this class's doStop, so the measurer is not told
			// to stop at a normal end.
			super.doStop();

			// Queued after all the feature runnables, and invokeLater runs them in order, so the
			// lock is lifted only once every result has been applied.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					releasePermissions();
				}
			});
		}

		@Override
		public String getDescription() {
			return getProcessDescription();
		}

		public String getDescToolTip() {
			return getProcessToolTip();
		}

		@Override
		public boolean isStoppable() {
			return true;
		}

		@Override
		public void doStop() {
			// A user stop reaches the measurer, which the loop checks after each sequence.
			super.doStop();
			progress.stopProcess();
		}

		@Override
		public boolean isSuspendable() {
			return true;
		}

		@Override
		public void doSuspend() {
			// Setting this flag is what makes run wait between sequences.
			progress.setSuspended(true);
			super.doSuspend();
		}

		@Override
		public void doResume() {
			progress.setSuspended(false);
			super.doResume();
		}

		@Override
		public void cleanup() {
		}
	}

	/**
	 * Text appended after the sequence name for each sequence that got no features.
	 */
	protected abstract String getFailureMessage();
}
