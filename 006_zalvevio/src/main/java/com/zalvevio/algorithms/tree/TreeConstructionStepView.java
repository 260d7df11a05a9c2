/*
 * Wizard step with a combo box for the tree algorithm, a bootstrap checkbox and a replicate-count
 * field, bound to the FreeTreeConstructionAlgorithm of the step model. updateUI copies the
 * algorithm's values into the controls, and commit writes them back only after the replicate field
 * passes validation. The combo box index is stored as the algorithm value, 0 for UPGMA and 1 for
 * Neighbor Joining.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

@SuppressWarnings("serial")
class TreeConstructionStepView extends ClcWizardStepView {
    private ClcWizardStepLayout parameterPanel = null;
    private JComboBox<String> algBox;

    private JCheckBox bootBox;
    private ClcPositiveIntegerInputField bootField;
    private JLabel bootLabel;

    /**
     * initUI must run before updateUI, which reads the controls that initUI creates.
     */
    TreeConstructionStepView(ClcWizardStepModel model) {
        super(model);
        initUI();
        updateUI();
    }
    
    public void updateUI() {
		for(int i=0; i<algBox.getItemCount(); i++)
			algBox.setSelectedIndex(getAlgorithm().getAlgorithm());
        bootBox.setSelected(getAlgorithm().isBootstrap());
        bootField.setValue(getAlgorithm().getNumReplicates());
        // The replicate field and its label are enabled only while bootstrapping is selected.
        bootField.setEnabled(bootBox.isSelected());
        bootLabel.setEnabled(bootBox.isSelected());
    }

    public JComponent getUI() {
        return parameterPanel;
    }

    private void initUI() {
    	// Builds the controls once; later calls leave the existing ones in place.
    	if(parameterPanel == null) {
    		

    		algBox = new JComboBox<String>(new String[] { "UPGMA", "Neighbor Joining" });
    		algBox.setToolTipText("<HTML><b>UPGMA:</b> Algorithm which assumes a constant rate of evolution" +
    				"  <br><b>Neighbor Joining:</b> Algorithm which does <b>not</b> assume a constant rate of evolution</HTML>");
    		
    		// The checkbox reports the combo box's preferred size, so both are laid out at the
    		// same size.
    		bootBox = new JCheckBox("Perform bootstrap analysis") {
    			private static final long serialVersionUID = 1L;
				@Override
				public Dimension getPreferredSize() {
					return algBox.getPreferredSize();
				}
    		};
    		bootBox.setToolTipText("Resample data to estimate conficence in the tree");
    		
    		parameterPanel = new ClcWizardStepLayout();    		
    		StandardLayout panel1 = new StandardLayout();
    		panel1.addComps(new JLabel("Algorithm:"),algBox,StandardLayout.FILL_TO_FIT);

    		parameterPanel.addComponentGroup("",panel1);

    		StandardLayout panel2 = new StandardLayout();
    		bootField = new ClcPositiveIntegerInputField();
			bootField.setColumns(12);
			bootField.setToolTipText("Number of times to resample data");
			bootLabel = new JLabel("Replicates:");
    		// Keeps the field and label enabled in step with the checkbox, as updateUI does when
    		// values are loaded.
    		bootBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					bootField.setEnabled(bootBox.isSelected());
					bootLabel.setEnabled(bootBox.isSelected());
				}
			});
    		panel2.addComp(bootBox);
			panel2.addComps(bootLabel,bootField,StandardLayout.FILL_TO_FIT);
			parameterPanel.addComponentGroup("Bootstrapping", panel2);
    	}
    }

    public boolean commit() {
        // Checks the field's own validation first, then an upper limit of 10000; either failure
        // returns false before anything is written to the algorithm.
        if (!bootField.canValidate()) {
        	ClcMessages.showError(parameterPanel, "Input validation error", "The value in the bootstrap field must be a positive integer!");
        	return false;
        }

		if (bootField.getValue() > 10000) {
			ClcMessages.showError(parameterPanel, "Input validation error", "The value in the bootstrap field can not be higher than 10000!");
			return false;
		}
        
        if(parameterPanel != null) {
        	getAlgorithm().setAlgorithm(algBox.getSelectedIndex());
        	getAlgorithm().setBootstrap(bootBox.isSelected());
        	getAlgorithm().setNumReplicates(bootField.getValue());
        }

        return true;
    }
    
    /**
     * Casts the step model to AlgorithmWizardStepModel and its algorithm to
     * FreeTreeConstructionAlgorithm; any other type throws a ClassCastException.
     */
    private FreeTreeConstructionAlgorithm getAlgorithm() {
    	return (FreeTreeConstructionAlgorithm) ((AlgorithmWizardStepModel)getModel()).getAlgorithm();
    }

}
