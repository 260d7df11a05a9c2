/*
 * Builds the wizard page for the statistics algorithm and moves the user's choices between its
 * Swing controls and the SequenceStatisticsAlgo reached through the step model. initUI creates the
 * controls, updateUI copies the algorithm's stored values into them and sets which ones are
 * enabled, and commit writes the control states back through the algorithm's setters. The
 * background distribution controls are usable only when the algorithm reports protein sequences.
 * The comparative layout is usable only when several sequences are selected.
 */
package com.zalvevio.plugins.actions.wizards.sequencestatistics;

import com.zalvevio.api.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.plugins.algorithms.SequenceStatisticsAlgo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * A view that offers options to the user in respect to calculating sequence statistics.
 * <p/>
 */
public class SequenceStatisticsStepView extends ClcWizardStepView {

	private ClcWizardStepLayout parameterPanel = null;
	private JCheckBox useBackgroundDist;
	private JComboBox<String> backgroundDistList;
	private JLabel distLabel;
	private JRadioButton individualButton;
	private JRadioButton comparativeButton;

	public SequenceStatisticsStepView(ClcWizardStepModel model) {
		super(model);
		initUI();
	}

	private void initUI() {
		// Checking parameterPanel for null makes the controls get built once. commit uses the same
		// check to tell whether the controls exist.
		if (this.parameterPanel == null) {

			useBackgroundDist = new JCheckBox("Include background distribution of amino acids");
			useBackgroundDist.setToolTipText("Compare with background distribution from the UniProt database");
			distLabel = new JLabel("Based on:");

			backgroundDistList = new JComboBox<String>(AminoAcidBackgroundDistributions.getDistributionNames());
			distLabel.setLabelFor(backgroundDistList);

			// With protein input, the listener keeps the label and the list enabled exactly while
			// the checkbox is ticked. Otherwise all three controls stay disabled.
			if (getAlgorithm().useProteinSequences()) {
				useBackgroundDist.setEnabled(true);
				backgroundDistList.setEnabled(true);
				distLabel.setEnabled(true);

				useBackgroundDist.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent ie) {
						backgroundDistList.setEnabled(useBackgroundDist.isSelected());
						distLabel.setEnabled(useBackgroundDist.isSelected());
					}
				});

				backgroundDistList.setEnabled(useBackgroundDist.isSelected());
				distLabel.setEnabled(useBackgroundDist.isSelected());

			} else {
				useBackgroundDist.setEnabled(false);
				backgroundDistList.setEnabled(false);
				distLabel.setEnabled(false);
			}

			individualButton = new JRadioButton("Individual statistics layout");
			individualButton.setToolTipText("Produce separat statistics output for each sequence");

			comparativeButton = new JRadioButton("Comparative statistics layout");
			comparativeButton.setToolTipText("Produce one comparative statistics output including all sequences");

			// The group makes the two layout choices exclusive; neither is selected until updateUI
			// sets one.
			ButtonGroup visualizationGroup = new ButtonGroup();
			visualizationGroup.add(individualButton);
			visualizationGroup.add(comparativeButton);

			parameterPanel = new ClcWizardStepLayout();
			StandardLayout visualizationLayout = new StandardLayout();
			StandardLayout parameterLayout = new StandardLayout();

			visualizationLayout.addComp(individualButton);
			visualizationLayout.addComp(comparativeButton);

			parameterLayout.addComp(useBackgroundDist);
			parameterLayout.addComps(distLabel, backgroundDistList);

			parameterPanel.addComponentGroup("Layout", visualizationLayout);
			parameterPanel.addComponentGroup("Background distribution (for proteins)", parameterLayout);
		}
	}

	public boolean commit() {
		if (parameterPanel != null) {

			getAlgorithm().setBackgroundDistUse(useBackgroundDist.isSelected());
			getAlgorithm().setBackgroundDist((String) backgroundDistList.getSelectedItem());
			// Only the individual button is read, so a comparative selection, or no selection at
			// all, commits the comparative layout.
			getAlgorithm().setIndividualStats(individualButton.isSelected());

		}
		return true;
	}

	public void updateUI() {

		useBackgroundDist.setSelected(getAlgorithm().getBackgroundDistUse());

		// Selects the list entry whose name equals the stored one. If none matches, the list keeps
		// its current selection.
		for (int i = 0; i < backgroundDistList.getItemCount(); i++) {
			if (backgroundDistList.getItemAt(i).equals(getAlgorithm().getBackgroundDist())) {
				backgroundDistList.setSelectedIndex(i);
			}
		}

		// A single sequence forces the individual layout and disables the comparative choice.
		// Otherwise the stored flag picks one of the two buttons.
		if (!getAlgorithm().multipleSeqSelected()) {
			individualButton.setSelected(true);
			comparativeButton.setEnabled(false);
		} else {
			comparativeButton.setEnabled(true);
			individualButton.setSelected(getAlgorithm().getIndividualStatsUse());
			comparativeButton.setSelected(!getAlgorithm().getIndividualStatsUse());
		}

		if (getAlgorithm().useProteinSequences()) {
			useBackgroundDist.setEnabled(true);
			backgroundDistList.setEnabled(true);
			distLabel.setEnabled(true);

			useBackgroundDist.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					backgroundDistList.setEnabled(useBackgroundDist.isSelected());
					distLabel.setEnabled(useBackgroundDist.isSelected());
				}
			});

			backgroundDistList.setEnabled(useBackgroundDist.isSelected());
			distLabel.setEnabled(useBackgroundDist.isSelected());

		} else {
			useBackgroundDist.setEnabled(false);
			backgroundDistList.setEnabled(false);
			distLabel.setEnabled(false);
		}

	}

	public JComponent getUI() {
		return parameterPanel;
	}

	/**
	 * Returns the algorithm this step belongs to.
	 */
	private SequenceStatisticsAlgo getAlgorithm() {
		// Expects the step model to be an AlgorithmWizardStepModel wrapping a
		// SequenceStatisticsAlgo, as the algorithm's getFirstWizardStepModel builds it. Any other
		// model makes the cast fail.
		return (SequenceStatisticsAlgo) ((AlgorithmWizardStepModel) getModel()).getAlgorithm();
	}
} // end SequenceStatisticsStepView
