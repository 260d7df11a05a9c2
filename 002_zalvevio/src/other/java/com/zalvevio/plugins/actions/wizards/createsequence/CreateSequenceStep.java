/*
 * Turns data entered in a sequence edit component into a new named Sequence. The component is
 * created on the first getUI call. It reports validity through verificationStatusChanged, which
 * stores the result in commitable and fires a model change so isCommitable is re-read. commit also
 * refuses, with an error dialog, while required fields are missing.
 */
package com.zalvevio.plugins.actions.wizards.createsequence;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.components.SequenceEditComponent;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStepModel;

import javax.swing.JComponent;

class CreateSequenceStep extends CreateObjectStepModel {

	private ClcWizardStepView view = null;
	
	private SequenceEditComponent editComponent = null;
	
	private boolean commitable = true;
	
	
	@Override
	protected ClcObject createObject() {
		Sequence seq = editComponent.createSequence();
		// createSequence may yield null, in which case null is returned without naming.
		if (seq != null) {
			seq.startNoUndoBlock();
			seq.setName(editComponent.getSeqenceName());
			seq.endNoUndoBlock();
		}
		return seq;
	}
	
	@Override
	public boolean isCommitable() {
		// This is false until getUI has built the component. commitable starts true, so the first
		// answer rests on checkOptionalFields alone.
		return commitable && editComponent != null && editComponent.checkOptionalFields();
	}
	

	public String getDescription() {
		return "Enter Sequence Data";
	}
	

	@Override
	public String getUniqueStepID() {
		return "createsequencestep";
	}
	
	
	@Override
	public ClcWizardStepView getView() {
		if (view == null) {
			view = new ClcWizardStepView(this) {
				
				public boolean commit() {
					if (!editComponent.checkOptionalFields()) {
						ClcMessages.showError(null, "Fill Required Fields", "Some required information is not given");
						return false;
					}
					return true;
				}

				public void updateUI() {
				}

				public JComponent getUI() {
					if (editComponent == null) {
						editComponent = new SequenceEditComponent() {
							private static final long serialVersionUID = -3645890466221333514L;

							@Override
							protected void verificationStatusChanged(boolean isValuesValid) {
								super.verificationStatusChanged(isValuesValid);
								commitable = isValuesValid;
								CreateSequenceStep.this.fireModelChanged();
							}
						};
					}
					return editComponent;
				}
			};
		}
		return view;
	}

}
