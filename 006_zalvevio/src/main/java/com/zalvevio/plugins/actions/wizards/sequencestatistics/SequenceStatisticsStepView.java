/*
 * Builds and drives the wizard page where the user picks the statistics layout and whether amino
 * acid content is compared with a background distribution. The constructor builds the Swing
 * controls once, updateUI copies the algorithm's current settings into them, and commit writes the
 * selections back through the algorithm's setters. The distribution controls can only be used when
 * the algorithm reports protein input. The comparative layout is offered only when it reports more
 * than one sequence. Every read and write goes through getAlgorithm, which casts the step model's
 * algorithm.
 */
package com.zalvevio.plugins.actions.wizards.sequencestatistics;

import com.zalvevio.api.clc.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.plugins.algorithms.FreeSequenceStatisticsAlgorithm;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class SequenceStatisticsStepView extends ClcWizardStepView {
    /**
     * Stays null until initUI runs and marks that the controls exist, so initUI builds them at
     * most once and commit writes nothing when nothing was built.
     */
    private ClcWizardStepLayout parameterPanel = null;
    private JCheckBox useBackgroundDist;
    private JComboBox<String> backgroundDistList;
    private JLabel distLabel;
    private JRadioButton individualButton;
    private JRadioButton comparativeButton;

    public SequenceStatisticsStepView(ClcWizardStepModel stepModel) {
        super(stepModel);
        initUI();
    }

    private void initUI() {
        if (parameterPanel == null) {
            // create component
            useBackgroundDist = new JCheckBox("Include background distribution of amino acids");
            useBackgroundDist.setToolTipText("Compare with background distribution from the UniProt database");
            distLabel = new JLabel("Based on:");
            // The entries are distribution names, and commit stores the chosen entry as a plain
            // string, so these names must equal the ones the algorithm later looks up.
            backgroundDistList = new JComboBox<>(AminoAcidBackgroundDistributions.getDistributionNames());
            distLabel.setLabelFor(backgroundDistList);
            // For non-protein input all three distribution controls stay disabled. For protein
            // input the list and label follow the checkbox, which starts unselected, so they also
            // start disabled.
            if (getAlgorithm().useProteinSequences()) {
                useBackgroundDist.setEnabled(true);
                backgroundDistList.setEnabled(true);
                distLabel.setEnabled(true);
                // Keeps the list and its label enabled only while the checkbox is ticked.
                useBackgroundDist.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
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
            // Grouping makes the two layout buttons mutually exclusive; neither is selected until
            // updateUI sets one.
            ButtonGroup typeButtonGroup = new ButtonGroup();
            typeButtonGroup.add(individualButton);
            typeButtonGroup.add(comparativeButton);

            //layout
            parameterPanel = new ClcWizardStepLayout();
            StandardLayout layoutPanel = new StandardLayout();
            StandardLayout distPanel = new StandardLayout();
            layoutPanel.addComp(individualButton);
            layoutPanel.addComp(comparativeButton);
            distPanel.addComp(useBackgroundDist);
            distPanel.addComps(distLabel, backgroundDistList);

            parameterPanel.addComponentGroup("Layout", layoutPanel);
            parameterPanel.addComponentGroup("Background distribution (for proteins)", distPanel);
        }
    }

    /**
     * Always returns true, so this step never holds the wizard back.
     */
    public boolean commit() {
        if (parameterPanel != null) {
            getAlgorithm().setBackgroundDistUse(useBackgroundDist.isSelected());
            getAlgorithm().setBackgroundDist((String) backgroundDistList.getSelectedItem());
            // Only the individual button is stored; the comparative choice is saved as its
            // negation.
            getAlgorithm().setIndividualStats(individualButton.isSelected());
        }
        return true;
    }

    /**
     * Dereferences the controls without a null check, so initUI must already have built them.
     */
    public void updateUI() {
        useBackgroundDist.setSelected(getAlgorithm().getBackgroundDistUse());
        // Selects the entry whose name equals the stored distribution; if none matches, the combo
        // box keeps its current selection.
        for(int i = 0; i < backgroundDistList.getItemCount(); i++) {
            if (backgroundDistList.getItemAt(i).equals(getAlgorithm().getBackgroundDist())) {
                backgroundDistList.setSelectedIndex(i);
            }
        }
        // With a single sequence, individual is forced and comparative is disabled; otherwise the
        // stored flag decides which of the two buttons is selected.
        if (!getAlgorithm().multipleSeqSelected()) {
            individualButton.setSelected(true);
            comparativeButton.setEnabled(false);
        } else {
            comparativeButton.setEnabled(true);
            individualButton.setSelected(getAlgorithm().getIndividualStatsUse());
            comparativeButton.setSelected(!getAlgorithm().getIndividualStatsUse());
        }

        // Repeats the enabling rules from initUI against the algorithm's current answer about
        // protein input.
        if (getAlgorithm().useProteinSequences()) {
            useBackgroundDist.setEnabled(true);
            backgroundDistList.setEnabled(true);
            distLabel.setEnabled(true);
            useBackgroundDist.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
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
     * Throws ClassCastException unless the step model is an AlgorithmWizardStepModel that holds a
     * FreeSequenceStatisticsAlgorithm.
     */
    private FreeSequenceStatisticsAlgorithm getAlgorithm() {
        return (FreeSequenceStatisticsAlgorithm) ((AlgorithmWizardStepModel) getModel()).getAlgorithm();
    }
}
