/*
 * Wizard step that lets the user pick a tree-building algorithm and bootstrap settings, and writes
 * them into the TreeConstructionJob behind the step model. The constructor builds the widgets
 * once, then copies the job's current values into them. commit validates the replicate count and
 * copies the values back. The bootstrap check box enables or disables the replicate label and
 * field, both when the values are loaded and whenever it is clicked.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

class TreeConstructionStepView extends ClcWizardStepView {

    private JComboBox<String> algBox;
    private JLabel bootLabel;
    private JCheckBox bootBox;
    private ClcPositiveIntegerInputField bootField;
    private ClcWizardStepLayout parameterPanel = null;

    TreeConstructionStepView(ClcWizardStepModel model) {
        super(model);

        initUI();
        updateUI();
    }

    public void updateUI() {
        for (int i = 0; i < algBox.getItemCount(); ++i) {
            // The job's algorithm number is used directly as the combo box index, so 0 means UPGMA
            // and 1 means Neighbor Joining, matching the item order in initUI.
            algBox.setSelectedIndex(getAlgorithm().getAlgorithm());
        }

        bootBox.setSelected(getAlgorithm().isBootstrap());

        bootField.setValue(getAlgorithm().getNumReplicates());

        // The enabled state is synced here as well, because a Swing ActionListener fires on user
        // clicks but not on setSelected.
        bootField.setEnabled(bootBox.isSelected());
        bootLabel.setEnabled(bootBox.isSelected());
    }

    public JComponent getUI() {
        return parameterPanel;
    }

    private void initUI() {

        // This guard keeps the widgets from being built twice. The constructor calls this method
        // before updateUI, which needs every field to exist.
        if (parameterPanel == null) {

            algBox = new JComboBox<>(new String[]{
                    "UPGMA",
                    "Neighbor Joining"
            });  // NOI18N
            algBox.setToolTipText("<HTML>" + "<b>UPGMA:</b> Algorithm which assumes a constant rate of evolution " +  // NOI18N
                    " <br>" +  // NOI18N
                    "<b>Neighbor Joining:</b> Algorithm which does <b>not</b> assume a constant rate of evolution" +   // NOI18N
                    "</HTML>");  // NOI18N

            bootBox = new JCheckBox("Perform bootstrap analysis");
            bootBox.setToolTipText("Resample data to estimate conficence in the tree");

            bootBox.setPreferredSize(algBox.getPreferredSize());

            parameterPanel = new ClcWizardStepLayout();
            StandardLayout stdLayout_ = new StandardLayout();
            stdLayout_.addComps(new JLabel("Algorithm:"), algBox, StandardLayout.FILL_TO_FIT);
            parameterPanel.addComponentGroup("", stdLayout_);

            StandardLayout stdLayout = new StandardLayout();

            bootField = new ClcPositiveIntegerInputField();

            bootField.setColumns(12);
            bootField.setToolTipText("Number of times to resample data");

            bootLabel = new JLabel("Replicates:");
            // Keeps the replicate field and its label usable only while bootstrapping is ticked.
            bootBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    bootField.setEnabled(bootBox.isSelected());
                    bootLabel.setEnabled(bootBox.isSelected());
                }
            });

            stdLayout.addComp(bootBox);
            stdLayout.addComps(bootLabel, bootField, StandardLayout.FILL_TO_FIT);

            parameterPanel.addComponentGroup("Bootstrapping", stdLayout);
        }
    }

    public boolean commit() {
        // Both checks run before anything is written, so a rejected value leaves the job unchanged
        // and the caller gets false. The field is validated even when bootstrapping is off.
        if (!bootField.canValidate()) {

            ClcMessages.showError(parameterPanel, "Input validation error", "The value in the bootstrap field must be a positive integer!");  // NOI18N
            return false;
        }

        // This is the upper bound: 10000 is accepted, and 10001 is rejected with an error.
        if (bootField.getValue() > 10000) {

            ClcMessages.showError(parameterPanel, "Input validation error", "The value in the bootstrap field can not be higher than 10000!");  // NOI18N
            return false;
        }


        if (parameterPanel != null) {
            // Values are written back even when bootstrapping is off, so the replicate count is
            // stored whatever the check box state.
            getAlgorithm().setAlgorithm(algBox.getSelectedIndex());
            getAlgorithm().setBootstrap(bootBox.isSelected());
            getAlgorithm().setNumReplicates(bootField.getValue());
        }
        return true;
    }

    private TreeConstructionJob getAlgorithm() {
        return (TreeConstructionJob) ((AlgorithmWizardStepModel) getModel()).getAlgorithm();
    }
}
