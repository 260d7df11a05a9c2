/*
 * Builds a new sequence list from objects the user picks in a multi-select panel. getView lazily
 * creates the view, and the view's getUI lazily creates both the type filter and the panel. The
 * steps that use the panel (stepEntered, stepExited, createObject and a non-null isCommitable)
 * call it without a null check, so getUI must have run before them. Each selection change in the
 * panel fires a model change, so the wizard re-reads isCommitable, which asks the filter to verify
 * the current selection. createObject gathers the basic sequences of every selected object into a
 * builder, then names the list and records history.
 */
package com.zalvevio.plugins.actions.wizards.createsequencelist;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectPanel;
import com.zalvevio.api.free.gui.components.MultiSelectSettings;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.SequenceSelectionRestrictor;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStepModel;

import java.util.Iterator;

import javax.swing.JComponent;

class CreateSequenceListStep extends CreateObjectStepModel {

	private ClcWizardStepView view = null;
	private MultiSelectPanel selectionPanel = null;
	private SequenceSelectionRestrictor selectionFilter;
	
	@Override
	public void cleanup() {
		super.cleanup();
		view.cleanup();
		selectionPanel.cleanup();
	}

	@Override
	protected void stepEntered() {
		super.stepEntered();
		// The panel is registered while the step is shown and deregistered on exit, so these two
		// calls pair up.
		selectionPanel.register();
	}
	@Override
	protected void stepExited() {
		super.stepExited();
		selectionPanel.deRegister();
	}


	@Override
	protected ClcObject createObject() throws PersistenceException {
		// Each selected object is cast to BasicSequenceAccessible. A new basic sequence is made
		// from every one of its sequences, and SequenceType.ALL takes them regardless of type.
		ClcObject[] objs = selectionPanel.getSelectedObjects();

		ClcObject ret = null;
		SequenceListFactory factory = FactoryManager.getInstance().getSequenceListFactory();
		SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
		SequenceListBuilder builder = factory.createBuilder();
		for (int i = 0; i < objs.length; i++) {
			BasicSequenceAccessible bsa = (BasicSequenceAccessible) objs[i];
			Iterator basicIter = bsa.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);

			while (basicIter.hasNext()) {
				BasicSequence seq = sequenceFactory.createBasicSequence((BasicSequence) basicIter.next());
				builder.addSequence(seq);
			}

		}
		SequenceList list = builder.finish();
		
		
		// The name and history entry are set inside a no-undo block, so this setup is not recorded
		// as an undoable change.
		list.startNoUndoBlock();
		
		HistoryEntry entry = new HistoryEntry("New sequence list", WorkbenchManager.getSharedInstance());
		// The history entry refers back to the selected source objects.
		entry.addReferredObjects(objs);
		list.addHistory(entry);
		list.setName("New Sequence list");
		
		list.endNoUndoBlock();
		
		ret = list;

		
		return ret;
	}
	
	public boolean isCommitable() {
		// The filter exists only after getUI has run, so the step cannot be committed before its
		// UI is built.
		if (selectionFilter == null) {
			return false;
		} else {
			return selectionFilter.verifySelection(selectionPanel.getSelectedObjects());
		}
	}

	
	
	public String getDescription() {
		return "Select sequences of same type";
	}

	@Override
	public String getUniqueStepID() {
		return "createsequenceliststep";
	}
	
	@Override
	public ClcWizardStepView getView() {
		if (view == null) {
			view = new ClcWizardStepView(this) {
				
				// Commit always succeeds, because validity is enforced through isCommitable.
				public boolean commit() {
					return true;
				}

				public void updateUI() {
				}

				public JComponent getUI() {
					if (selectionPanel == null) {
						// A candidate type passes only if it is a Sequence or SequenceList. With
						// nothing selected, any such type is valid. Otherwise it must match the
						// first selected object: a nucleotide type needs objects[0] to be
						// nucleotide, and a protein type needs a ProteinSequence. For example,
						// with a protein sequence picked first, a NucleotideSequenceList type is
						// rejected.
						selectionFilter = new SequenceSelectionRestrictor(1) {
							public boolean isValidSelection(ClcObject[] objects, Class<?> clazz) {
								if (Sequence.class.isAssignableFrom(clazz) || SequenceList.class.isAssignableFrom(clazz)) {
									if (objects != null && objects.length != 0) {
										return (isNucleotideType(clazz) && SequenceTools.isNucleotide(objects[0])) || (isProteinType(clazz) && objects[0] instanceof ProteinSequence);
									} else {
										return true;
									}
								}
								return false;
							}

							private boolean isProteinType(Class<?> clazz) {
								return ProteinSequence.class.isAssignableFrom(clazz) || ProteinSequenceList.class.isAssignableFrom(clazz);
							}

							private boolean isNucleotideType(Class<?> clazz) {
								return NucleotideSequence.class.isAssignableFrom(clazz) || NucleotideSequenceList.class.isAssignableFrom(clazz);
							}
						};
						// The panel preloads the current objects. Its selectionChanged override
						// notifies the outer step so the commit state is rechecked.
						selectionPanel = new MultiSelectPanel(getModel().getModel().getManager(), MultiSelectSettings.begin(selectionFilter, "Select Sequences of the same type").loadCurrentObjects(true).done()) {
							private static final long serialVersionUID = -6160516098555122854L;

							protected void selectionChanged() {
								super.selectionChanged();
								CreateSequenceListStep.this.fireModelChanged();
							}
						};
					}

					return selectionPanel;
				}
				
			};
		}
		return view;
	}
}
