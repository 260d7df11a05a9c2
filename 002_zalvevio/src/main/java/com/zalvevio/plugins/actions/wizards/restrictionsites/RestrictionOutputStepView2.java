/*
 * Builds the wizard step where the user bounds how many matches an enzyme may have and picks the
 * outputs, backed by a RestrictionOutputStepModel. Every control writes to the model as soon as it
 * changes and then fires a model change, so commit has nothing left to transfer and always
 * succeeds. updateUI copies the model back into the controls. The gel option is shown only when
 * the enclosing wizard model reports preselected enzymes.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.free.gui.ClcSpinner;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RestrictionOutputStepView2 extends ClcWizardStepView {

    private ClcWizardStepLayout parameterPanel = null;
    private JCheckBox textBox = null;
    private JCheckBox featureBox = null;
    private JCheckBox newSetBox = null;
    private JCheckBox gelBox = null;
    private ClcSpinner maxNumCuts = null;
    private JCheckBox maxCutBox = null;
    private ClcSpinner minNumCuts = null;
    private JLabel minCutLabel = null;
    private StandardLayout excludePanel;
    private StandardLayout outputPanel;
    private RestrictionOutputStepModel model;


    RestrictionOutputStepView2( final ClcWizardStepModel model ) {

        super(model);
        try {
            this.model = ( RestrictionOutputStepModel ) model;
        } catch ( final Exception e ) {
            ClcMessages.showError(parameterPanel, "Wrong argument",
                    "Wrong usage of model", e, BugSubmission.CLC_URL);
        }

        initUI();

    }

    /**
     * Reads a flag from the wizard that owns this step; the cast requires that owner to be a
     * RestrictionSiteWizardModel.
     */
    private boolean includeGel() {

        return ((RestrictionSiteWizardModel)model.getModel()).hasPreselectedEnzymes();
    }

    @Override
    public void updateUI() {

        textBox.setSelected( model.isTextOutput() );
        featureBox.setSelected( model.isFeatureOutput() );
        newSetBox.setSelected( model.isNewSet() );
        gelBox.setSelected( model.isGelOutputActive() );

        maxCutBox.setSelected( model.isUseMaxCuts() );
        // Setting a spinner to a value different from its current one fires its change listener,
        // which writes the value back and fires a model change.
        maxNumCuts.setValue( new Integer(model.getMaxCuts()) );
        minNumCuts.setValue( new Integer(model.getMinCuts()) );

        // The max-cuts spinner is editable only while its checkbox is set, matching the shared
        // action listener below.
        maxNumCuts.setEnabled( model.isUseMaxCuts() );
    }

    @Override
    public JComponent getUI() {

        return parameterPanel;
    }

    private void initUI() {

        // Controls are built once; later calls leave the existing panel untouched.
        if (parameterPanel == null) {


            parameterPanel = new ClcWizardStepLayout();

            excludePanel = new StandardLayout();
            parameterPanel.addComponentGroup("Exclude enzymes based on number of matches", excludePanel);
            outputPanel = new StandardLayout();
            parameterPanel.addComponentGroup("Output options",outputPanel);

            maxCutBox = new JCheckBox("Exclude enzymes with more matches than:");
            maxCutBox.setToolTipText("Only consider enzymes which cut at least this number of times");
            // Both spinners accept 0 up to Integer.MAX_VALUE in steps of 1, starting at 1.
            final SpinnerNumberModel snm = new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1);

            maxNumCuts = new ClcSpinner(snm);
            // Starts disabled because the newly created checkbox is unselected.
            maxNumCuts.setEnabled(maxCutBox.isSelected());
            maxNumCuts.setToolTipText("Disregard enzymes which induce more cuts than this");


            minNumCuts = new ClcSpinner(new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
            minNumCuts.setToolTipText("Only consider enzymes which cut at least this number of times");
            minCutLabel = new JLabel("Exclude enzymes with less matches than:");
            minCutLabel.setToolTipText(
                "Only consider enzymes which induce at least this number of cuts");

            excludePanel.addComps(minCutLabel, minNumCuts,StandardLayout.FILL_TO_FIT);
            excludePanel.addComps(maxCutBox, maxNumCuts,StandardLayout.FILL_TO_FIT);



            textBox = new JCheckBox("Create tabular output");
            textBox.setToolTipText("Generate a detailed tabular output of recognition sites");

            featureBox = new JCheckBox("Add restriction sites as annotations on sequence");
            featureBox.setToolTipText("Mark recognition sites as annotation on the sequence");


            newSetBox = new JCheckBox(
                "Create new enzyme list from selected enzymes which fulfill match number criteria");
            newSetBox.setToolTipText(
                "<html>Make a new enzyme list from the enzymes which were selected<br>in the " +
                "previous step and which fulfill the match number criteria</html>");

            gelBox = new JCheckBox("Separate restriction fragments on gel");
            gelBox.setToolTipText("Simulate electrophoresis of restriction fragments");

            // One listener serves all five checkboxes: any click copies the state of every box to
            // the model, not just the clicked one, and refreshes the max spinner's enabled state.
            final ActionListener l = new ActionListener() {


                @Override
                public void actionPerformed( final ActionEvent e ) {

                    maxNumCuts.setEnabled( maxCutBox.isSelected() );

                    model.setTextOutput( textBox.isSelected() );
                    model.setFeatureOutput( featureBox.isSelected() );
                    model.setNewSet( newSetBox.isSelected() );
                    model.setGelOutput( gelBox.isSelected() );

                    model.setUseMaxCuts( maxCutBox.isSelected() );

                    model.fireModelChanged();
                }
            };

            maxNumCuts.addChangeListener(new ChangeListener() {


                @Override
                public void stateChanged( final ChangeEvent e ) {

                    // The cast holds because a SpinnerNumberModel built from int values yields
                    // Integer values.
                    final Integer i = ( Integer )maxNumCuts.getValue();
                    model.setMaxCuts( i.intValue() );
                    model.fireModelChanged();
                }
            });

            minNumCuts.addChangeListener(new ChangeListener() {


                @Override
                public void stateChanged( final ChangeEvent arg0 ) {

                    final Integer i = ( Integer )minNumCuts.getValue();
                    model.setMinCuts( i.intValue() );
                    model.fireModelChanged();
                }
            });

            textBox.addActionListener( l );
            featureBox.addActionListener( l );
            newSetBox.addActionListener( l );
            gelBox.addActionListener( l );

            maxCutBox.addActionListener( l );

            outputPanel.addComp(featureBox);
            outputPanel.addComp(textBox);
            outputPanel.addComp(newSetBox);
            // Without preselected enzymes the gel checkbox is created but never shown, so it stays
            // unselected unless updateUI sets it from the model.
            if ( includeGel() ) {
                outputPanel.addComp( gelBox );
            }

        }

    }

    @Override
    public boolean commit() {

        // Nothing to validate or copy, because the listeners already stored every value.
        return true;
    }
}
