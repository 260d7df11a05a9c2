/*
 * Wizard step where the user types a new sequence into an edit component, which is then turned
 * into a sequence object. getView builds the step view once, and the view's getUI builds the edit
 * component once. The component's verification callback stores its status in commitable and fires
 * a model change, so the wizard asks isCommitable again. createObject reads the component, so
 * getUI must have run first.
 */
package com.zalvevio.plugins.actions.wizards.createsequence;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.components.SequenceEditComponent;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStep;

import javax.swing.JComponent;

class CreateSequenceStep extends CreateObjectStep
{

	private ClcWizardStepView view = null;

	@Override
	protected ClcObject createObject()
	{
		Sequence seq = seqCreator.createSequence();
		if (seq != null)
		{
			// Wrapping setName in a no-undo block keeps the naming of the fresh sequence out of
			// undo history. A null result skips naming and is returned as is.
			seq.startNoUndoBlock();
			seq.setName(seqCreator.getSeqenceName());
			seq.endNoUndoBlock();
		}
		return seq;
	}

	private SequenceEditComponent seqCreator = null;
	private boolean commitable = true;

	@Override
	public boolean isCommitable()
	{
		// All three must hold: the last status the component reported, the component existing, and
		// its field check passing. Before getUI has run this is false.
		return commitable && seqCreator != null && seqCreator.checkOptionalFields();
	}

	public String getDescription()
	{
		return "Enter Sequence Data";
	}

	@Override
	public String getUniqueStepID()
	{
		return "createsequencestep";
	}

	@Override
	public ClcWizardStepView getView()
	{
		if (view == null)
		{
			view = new ClcWizardStepView(this)
			{

				public boolean commit()
				{
					// Fields are checked again at commit. On failure an error dialog with no
					// parent is shown and the step is not committed.
					if (!seqCreator.checkOptionalFields())
					{
						ClcMessages.showError(null, "Fill Required Fields", "Some required information is not given");
						return false;
					}
					return true;
				}

				public void updateUI()
				{
				}

				public JComponent getUI()
				{
					if (seqCreator == null)
					{
						seqCreator = new SequenceEditComponent()
						{

							private static final long serialVersionUID = -3645890466221333514L;

							@Override
							protected void verificationStatusChanged(boolean status)
							{
								super.verificationStatusChanged(status);
								// The status is stored so isCommitable reflects it, and
								// fireModelChanged lets listeners ask isCommitable again.
								commitable = status;
								fireModelChanged();
							}

						};
					}
					return seqCreator;
				}
			};
		}
		return view;
	}
}
