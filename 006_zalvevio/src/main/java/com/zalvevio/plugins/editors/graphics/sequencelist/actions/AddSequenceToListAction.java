/*
 * Lets the user pick sequences or sequence lists of the same kind as the edited list (protein, or
 * otherwise nucleotide) in a selection dialog, then appends copies of all their sequences to the
 * list. The dialog's finish counts the sequences to add. Above EditorThresholds.TOO_MANY_CHILDREN
 * it asks for confirmation and uses the non-undoable addSequencesToListNoUndo, which appends
 * through the basic-sequence IoList and fires a permutation event. Otherwise each sequence is
 * added with addSequence inside one undo and event block, with a history entry listing the names.
 * Either path runs under a busy message window.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.framework.projecttree.SelectObjectsDialog;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Add sequences to a sequence list
 */

public class AddSequenceToListAction extends AbstractSequenceTypeCanvasAction 
{
	private static final long serialVersionUID = -1862951437834186080L;
	public static final String ID = "AddSequenceToListAction";

	public static final String PLUGIN_GROUP = "free";
	/**
	 * Assigned anew on each execute and read back by the anonymous model's finish and its runnable
	 * through AddSequenceToListAction.this, so the selection always comes from the latest dialog.
	 */
	private SelectObjectsWizardModel wizardModel;

	public void init(WorkbenchManager manager) 
	{
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceListCanvasActionGroup").addAction(this);
	}

	public int getPreferredMenuLocation() 
	{
		return 48;
	}

	protected String getHelpPropertyKey() {
		return "SequenceListCanvasAddAction";
	}

	public boolean invokesDialog() {
		return true;
	}

	/**
	 * Counts a sequence list as its size and any other object as one. For example, a list of 3
	 * plus two single sequences gives 5. This figure drives both the threshold check and the
	 * history text.
	 */
	private static int getNumberOfSequences(ClcObject[] selectedObjects) {
		int size = 0;
		for (int i = 0; i < selectedObjects.length; i++) {
			final ClcObject clcObject = selectedObjects[i];
			if (clcObject instanceof SequenceList) {
				size += ((SequenceList) clcObject).size();
			} else {
				size++;
			}
		}
		return size;
	}

	/**
	 * Suspends undo recording and child histories while appending. The blocks are closed in
	 * reverse order at the end.
	 */
	static void addSequencesToListNoUndo(final SequenceList seqlist, ClcObject[] selectedObjects, final ApplicationContext applicationContext) {
		final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
		seqlist.startNoChildHistoriesBlock();
		seqlist.startNoUndoBlock();
		// The size is captured before appending, because the permutation event describes where the
		// pre-existing sequences end up.
		final int oldSize = seqlist.size();
		final IoList<BasicSequence> bsl = seqlist.asIoListofBasicSequences();
		for (int i = 0; i < selectedObjects.length; i++) {
			final ClcObject clcObject = selectedObjects[i];
			// Only objects that expose a basic-sequence accessor contribute sequences here.
			if (clcObject instanceof BasicSequenceAccessible) {
				final BasicSequenceAccessor basicSequenceAccessor = ((BasicSequenceAccessible) clcObject).getBasicSequenceAccessor();
				for (final Iterator<BasicSequence> iter = basicSequenceAccessor.getBasicSequenceIterator(SequenceType.ALL); iter.hasNext();) {
					final BasicSequence seq = iter.next();
					// Each sequence is copied through the factory instead of adding the selected
					// object itself.
					bsl.add(sequenceFactory.createBasicSequence(seq));
				}
			}
		}

		final int numberOfSequences = getNumberOfSequences(selectedObjects);
		final HistoryEntry entry = new HistoryEntry(numberOfSequences + " sequences added", applicationContext);
		entry.addReferredObjects(selectedObjects);
		seqlist.addHistory(entry);
		// The appended sequences do not shift the existing ones, so each old index maps to itself.
		// For example, with oldSize 3 and a new size of 5, newIds is [0,1,2] and the permutation
		// is built over 5 positions.
		final int[] newIds = new int[oldSize];
		for (int i = 0; i < oldSize; i++) { // the insertion does not change the first elements
			newIds[i] = i;
		}
		final Permutation p = PermutationTools.getPermutation(newIds, seqlist.size());
		seqlist.fireEvent(new SequenceListPermutedEvent(seqlist, p)); // notify listeners of the appended sequences
		seqlist.endNoUndoBlock();
		seqlist.endNoChildHistoriesBlock();
	}

	protected void execute(final ActionEvent e) {
		final SequenceList seqlist = ((SequenceListEditor) editor).getSequenceList();
		// TODO what if parent not editable??
		if (!PermissionToolsUi.seekPermission(seqlist, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, seqlist, manager.getCurrentMainFrame())) {
			return;
		}

		wizardModel = new SelectObjectsWizardModel(getManager(), getHelpPropertyKey(), false) {
			private MultiSelectRestrictor restrictor = null;

			// The restrictor is created lazily, once per model. A ProteinSequenceList allows
			// protein sequences and lists; any other list type allows nucleotide sequences and
			// lists.
			public MultiSelectRestrictor getRestrictor() {
				if (restrictor == null) {
					Class<?>[] classes = null;
					if (seqlist instanceof ProteinSequenceList) {
						classes = new Class[] { ProteinSequence.class, ProteinSequenceList.class };
					} else {
						classes = new Class[] { NucleotideSequence.class, NucleotideSequenceList.class };
					}
					restrictor = new MultiSelectClassRestrictor((Class[]) classes, "Select sequences");
				}
				return restrictor;
			}

			public String getDescription() {
				return "Add sequences to list";
			}

			public void finish() {
				// super.finish() runs before the selection is read and the work starts.
				super.finish();
				final int sizeOfOperation = getNumberOfSequences(AddSequenceToListAction.this.wizardModel.getSelectedObjects());
				boolean useUndo = true;
				// The comparison is strictly greater than, so adding exactly TOO_MANY_CHILDREN
				// sequences still takes the undoable path.
				if (sizeOfOperation > EditorThresholds.TOO_MANY_CHILDREN) {
					final int ans = ClcMessages.showConfirm(getManager().getCurrentMainFrame(), "Adding more than " + EditorThresholds.TOO_MANY_CHILDREN
							+ " sequences cannot be undone. Continue with operation?", "Undo not possible", 1);
					// Only a dialog result of 1 continues. Any other answer returns with the list
					// unchanged.
					if (ans != 1) {
						return;
					}
					useUndo = false;
				}
				performAddition(seqlist, sizeOfOperation, useUndo);
			}

			private void performAddition(final SequenceList seqlist, final int sizeOfOperation, boolean useUndo) {
				final Runnable doRun = new Runnable() {

					public void run() {
						final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
						if (useUndo) {
							seqlist.startNoChildHistoriesBlock();
							// All additions, the history entry and their events are grouped into
							// one undoable step labelled "add sequence".
							seqlist.startUndoAndEventBlock("add sequence");
							final ClcObject[] selectedObjects = AddSequenceToListAction.this.wizardModel.getSelectedObjects();
							final List<String> sequenceNames = new ArrayList<String>();
							for (int i = 0; i < selectedObjects.length; i++) {
								final ClcObject clcObject = selectedObjects[i];
								if (clcObject instanceof BasicSequenceAccessible) {
									final BasicSequenceAccessor basicSequenceAccessor = ((BasicSequenceAccessible) clcObject).getBasicSequenceAccessor();
									for (final Iterator<BasicSequence> iter = basicSequenceAccessor.getBasicSequenceIterator(SequenceType.ALL); iter.hasNext();) {
										final BasicSequence seq = iter.next();
										sequenceNames.add(seq.getName());
										// This path adds full sequence objects through
										// createSequence and addSequence, whereas the no-undo path
										// appends basic sequences to the IoList.
										seqlist.addSequence(sequenceFactory.createSequence(seq));
									}
								}
							}

							final HistoryEntry entry = new HistoryEntry("Sequence added", AddSequenceToListAction.this.manager);
							// The collected names are summarised with StringTools.asString before
							// being stored as a parameter of the entry.
							entry.addParameterEntry("Sequence names", StringTools.asString(sequenceNames, 5, 10));
							entry.addReferredObjects(AddSequenceToListAction.this.wizardModel.getSelectedObjects());
							seqlist.addHistory(entry);
							// The blocks are closed in the reverse order of opening, matching the
							// no-undo path.
							seqlist.endUndoAndEventBlock();
							seqlist.endNoChildHistoriesBlock();
						} else {
							final ClcObject[] selectedObjects = AddSequenceToListAction.this.wizardModel.getSelectedObjects();
							addSequencesToListNoUndo(seqlist, selectedObjects, AddSequenceToListAction.this.manager);
						}
					}
				};
				// The runnable runs under a busy message over the current main frame.
				BusyWindow.showBusyMessage("Adding sequences", getManager().getCurrentMainFrame(), doRun);
			}
		};

		// Opening the dialog only starts the selection; all changes happen later in the model's
		// finish.
		final SelectObjectsDialog dialog = new SelectObjectsDialog(wizardModel);
		dialog.setVisible(true);
	}

	public String getName() {
		return "Add Sequences";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return ID;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/add_sequence");
	}
}
