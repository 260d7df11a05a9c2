/*
 * Builds the Swing panel for a wizard step where the user chooses how algorithm results are
 * handled and whether a log is made, and keeps its controls in step with an
 * AlgorithmSaveWizardStepModel. Item listeners write each user change into the model.
 * updateUIInternal copies the model's values back into the controls while suppressEvents is set,
 * so those programmatic changes are not echoed back into the model. The three radio buttons share
 * one ButtonGroup and map to save modes 0, 1 and 2. The "Log handling" group is added only when
 * the model can make a log.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class AlgorithmSaveWizardStepView extends ClcWizardStepView {

	protected final ClcWizardStepLayout panel;

	private final JCheckBox makeLogBox;
	private final JCheckBox openResultsBox;
	private final JRadioButton doNotSaveButton;
	private final JRadioButton saveButton;
	private final JRadioButton copyAndSaveButton;
	/**
	 * Set only while updateUIInternal copies model state into the controls; every listener checks
	 * it, so setSelected calls made there do not write back into the model.
	 */
	private boolean suppressEvents = false;

	/**
	 * Sits beside the "Open" button and stays empty until showWarning sets its text.
	 */
	private final JLabel warningLabel;

	public AlgorithmSaveWizardStepView(final AlgorithmSaveWizardStepModel model) {
		super(model);
		// The listeners below capture this cast reference and write user changes through it.
		final AlgorithmSaveWizardStepModel saveModel = (AlgorithmSaveWizardStepModel) getModel();

		makeLogBox = new JCheckBox("Open log");
		makeLogBox.setToolTipText("Create a log, summarising the results");
		makeLogBox.setName("log");
		openResultsBox = new JCheckBox("Open results");
		openResultsBox.setToolTipText("Open the results in a view");
		makeLogBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (!suppressEvents) {
					saveModel.setMakeLog(e.getStateChange() == ItemEvent.SELECTED);
				}
			}

		});
		openResultsBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (!suppressEvents) {
					saveModel.setOpenResults(e.getStateChange() == ItemEvent.SELECTED);
				}
			}

		});

		doNotSaveButton = new JRadioButton("Open");
		doNotSaveButton.setToolTipText("Open the results without saving");
		doNotSaveButton.setName("open");
		saveButton = new JRadioButton("Save");
		saveButton.setToolTipText("Save the results without opening");
		saveButton.setName("save");
		copyAndSaveButton = new JRadioButton("Save a copy");
		copyAndSaveButton.setToolTipText("Copy and save the results without opening");
		// Save modes: 0 = open without saving, 1 = save, 2 = copy and save
		doNotSaveButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (!suppressEvents) {
					// Only SELECTED events set a mode. The DESELECTED event that the group fires
					// on the previously chosen button is ignored, so switching from Save to Open
					// gives one setSaveMode(0) call.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						saveModel.setSaveMode(0);
					}
				}
			}

		});
		saveButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (!suppressEvents) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						saveModel.setSaveMode(1);
					}
				}
			}

		});
		copyAndSaveButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (!suppressEvents) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						saveModel.setSaveMode(2);
					}
				}
			}
		});

		// The group makes the three buttons mutually exclusive; selecting one deselects the others
		// and fires their DESELECTED events.
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(doNotSaveButton);
		buttonGroup.add(saveButton);
		buttonGroup.add(copyAndSaveButton);

		panel = new ClcWizardStepLayout();
		warningLabel = new JLabel("");
		final StandardLayout resultPanel = new StandardLayout();
		resultPanel.addComps(doNotSaveButton, warningLabel);
		resultPanel.addComp(saveButton);
		if (model.modifiesObjects()) {
		}

		panel.addComponentGroup("Result handling", resultPanel); //$NON-NLS-1$

		final StandardLayout logPanel = new StandardLayout();
		logPanel.addComp(makeLogBox);

		// The log group is only placed in the panel when the model reports that a log can be made.
		if (model.canMakeLog()) {
			panel.addComponentGroup("Log handling", logPanel);
		}
		// Fills the controls from the model's current values before the panel is first shown.
		updateUIInternal();
	}

	@Override
	public boolean commit() {
		return true;
	}

	private void updateUIInternal() {
		// The flag is raised before any setSelected call and lowered after the last one, so no
		// listener reacts to this copy.
		suppressEvents = true;
		final AlgorithmSaveWizardStepModel model = (AlgorithmSaveWizardStepModel) getModel();
		makeLogBox.setSelected(model.makeLog());
		openResultsBox.setSelected(model.openResults());
		final int saveMode = model.getSaveMode();
		// Each button is compared with the stored mode; for mode 1 only saveButton receives true,
		// and the group then makes it the selected button.
		copyAndSaveButton.setSelected(saveMode == 2);
		saveButton.setSelected(saveMode == 1);
		doNotSaveButton.setSelected(saveMode == 0);
		suppressEvents = false;
	}

	@Override
	public void updateUI() {
		// Re-reads the model into the controls, for example after the model was changed outside
		// this view.
		updateUIInternal();
	}

	@Override
	public JComponent getUI() {
		return panel;
	}

	/**
	 * Shows the text in red next to the "Open" button; an empty string hides the warning again.
	 */
	public final void showWarning(final String warning) {
		warningLabel.setForeground(Color.red);
		warningLabel.setText(warning);
	}

}
