/*
 * Extends the import step with a paired-read panel. The panel holds two orientation radio buttons,
 * created only when showOrientationOption is true, and minimum and maximum distance fields.
 * getPairedUI builds the panel once, updateUiSpecificParams fills it from the parameters, and
 * submitSpecificParamsToModel copies it back after checking that both distances validate and that
 * the minimum does not exceed the maximum. Each common check-box change or file-selection change
 * recomputes the enabled states, so the fields are editable only while reads are marked paired.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * This is the standard view that is used wen doing NGS import.
 */
public abstract class NgsImportViewReadOrientation extends NgsImportView {

	/* GUI elements */
	private JRadioButton orientationFirst;
	private JRadioButton orientationSecond;
	private ClcWizardStepLayout mainLayout;
	private StandardLayout orientationPanel;

	/**
	 * Positive-integer inputs; canValidate decides whether their values may be submitted.
	 */
	private ClcPositiveIntegerInputField minDistance;
	private JLabel minDistanceLabel;
	private ClcPositiveIntegerInputField maxDistance;
	private JLabel maxDistanceLabel;

	/**
	 * The constructor, that will save the model.
	 *
	 * @param model the model that will be saved
	 */
	public NgsImportViewReadOrientation(AlgoWizardStepModel model) {
		super(model);
	}


	@Override
	public boolean commit() {
		return super.commit();
	}

	/**
	 * Gets the parameters.
	 *
	 * @return the parameters
	 */
	@Override
	protected NgsImportParamsReadOrientation getParameters() {
		// Overrides the base lookup, so base-class code that calls getParameters also goes through
		// getReadOrientationInterpreter.
		AlgoParameters algoParamters = ((AlgoWizardStepModel) getModel()).getParameters();
		return getReadOrientationInterpreter(algoParamters);
	}

	/**
	 * Gets a new interpreter and casts it to a NgsImportParamsReadOrientation
	 * interpreter
	 *
	 * @param parameters the parameters
	 * @return a new interpreter
	 */
	protected abstract NgsImportParamsReadOrientation getReadOrientationInterpreter(
			AlgoParameters parameters);


	/**
	 * Overridable pair that maps the first and second radio buttons to orientations; the first is
	 * also the value stored when the option is hidden.
	 */
	protected PairedSequenceListTools.ReadOrientation getFirstReadOrientation() {
		return PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE;
	}

	protected PairedSequenceListTools.ReadOrientation getSecondReadOrientation() {
		return PairedSequenceListTools.ReadOrientation.REVERSE_FORWARD;
	}


	/**
	 * When false, no radio buttons are created and the first orientation is always stored.
	 */
	protected boolean showOrientationOption() {
		return true;
	}
	/**
	 * Gets parameters from model and updates the gui for it.
	 */
	@Override
    public void updateUiSpecificParams() {
		
		NgsImportParamsReadOrientation params = getParameters();
		if (showOrientationOption()) {
			// Each button is selected when the stored orientation equals the value mapped to it.
			orientationFirst.setSelected(((PairedSequenceListTools.ReadOrientation) params.readOrientation.get()).equals(getFirstReadOrientation()));
			orientationSecond.setSelected(((PairedSequenceListTools.ReadOrientation) params.readOrientation.get()).equals(getSecondReadOrientation()));
		} 

		
		minDistance.setValue((Integer) params.minDistance.get());
		maxDistance.setValue((Integer) params.maxDistance.get());
		// Enabled states are recomputed after values load, since the paired box may have changed
		// too.
		enableFields();
	}

	@Override
	protected void fileSelectionChanged() {
		enableFields();
	}

	private void enableFields() {
		// The paired box is always enabled here; only the dependent fields follow its state.
		pairedEndReads.setEnabled(true);
		boolean isPaired = isPaired();
		if(showOrientationOption()){
			orientationFirst.setEnabled(isPaired);
			orientationSecond.setEnabled(isPaired);
		}
		minDistance.setEnabled(isPaired);
		minDistanceLabel.setEnabled(isPaired);
		maxDistance.setEnabled(isPaired);
		maxDistanceLabel.setEnabled(isPaired);
	}

	protected String getFirstOrientationString() {
		return "Forward-reverse";
	}

	protected String getSecondOrientationString() {
		return "Reverse-forward";
	}

	protected PairedSequenceListTools.ReadOrientation getSelectedOrientation() {
		// Anything other than the first button being selected yields the second orientation.
		return orientationFirst.isSelected() ? getFirstReadOrientation() : getSecondReadOrientation();
	}

	@Override
	public ClcWizardStepLayout getSpecificUI() {
		// Returns a new empty layout on each call; createGui calls it once.
		return new ClcWizardStepLayout();
	}

	/**
	 * Gets the paired ui for the user interface.
	 *
	 * @return the paired ui...
	 */
	public JComponent getPairedUI() {
		// Built once and cached, so the radio buttons and fields live as long as the view.
		if (mainLayout == null) {
			mainLayout = new ClcWizardStepLayout();
			orientationPanel = new StandardLayout();

			Box obox = Box.createHorizontalBox();
			if (showOrientationOption()) {
				orientationFirst = new JRadioButton(getFirstOrientationString()); //Forward-reverse
				orientationSecond = new JRadioButton(getSecondOrientationString()); //Reverse-forward

				ButtonGroup orientationGroup = new ButtonGroup();
				orientationGroup.add(orientationFirst);
				orientationGroup.add(orientationSecond);

				obox.add(orientationFirst);
				obox.add(Box.createHorizontalStrut(10));
				obox.add(orientationSecond);
				orientationPanel.addComp(obox);
			}


			minDistance = new ClcPositiveIntegerInputField();
			minDistance.setColumns(5);
			minDistanceLabel = new JLabel("Minimum distance");

			maxDistance = new ClcPositiveIntegerInputField();
			maxDistance.setColumns(5);
			maxDistanceLabel = new JLabel("Maximum distance");
			Box dbox = Box.createHorizontalBox();
			dbox.add(minDistanceLabel);
			dbox.add(Box.createHorizontalStrut(5));
			dbox.add(minDistance);
			dbox.add(Box.createHorizontalStrut(10));
			dbox.add(maxDistanceLabel);
			dbox.add(Box.createHorizontalStrut(5));
			dbox.add(maxDistance);
			orientationPanel.addComp(dbox);

			mainLayout.addComponentGroup("Paired read information",
					orientationPanel);
		}

		return mainLayout;
	}

	/**
	 * Copies the UI values to the parameter object.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean submitSpecificParamsToModel() {

		// Each failed check shows a dialog anchored on the paired panel and returns before any
		// orientation or distance parameter is written.
		if (!minDistance.canValidate()) {
			ClcMessages.showError(mainLayout, "Error", "Minimum distance should be a positive number");
			return false;
		}
		if (!maxDistance.canValidate()) {
			ClcMessages.showError(mainLayout, "Error", "Maximum distance should be a positive number");
			return false;
		}
		// Equal values pass; for example, a minimum of 300 with a maximum of 200 shows an error
		// and returns false.
		if (minDistance.getValue() > maxDistance.getValue()) {
			ClcMessages.showError(mainLayout, "Error", "Maximum distance should be larger than minimum distance");
			return false;
		}

		if ( showOrientationOption() ) {
			getParameters().readOrientation.put(getSelectedOrientation());
		} else {
			getParameters().readOrientation.put(getFirstReadOrientation());
		}
		getParameters().minDistance.put(minDistance.getValue());
		getParameters().maxDistance.put(maxDistance.getValue());
		return true;
	}

	@Override
	public void commonParametersChanged() {
		//The 'paired' value has changed so others should be enabled/disabled
		super.commonParametersChanged();
		// Runs after the base method has written the paired flag and revalidated, so the fields
		// follow the new state.
		enableFields();
	}
}
