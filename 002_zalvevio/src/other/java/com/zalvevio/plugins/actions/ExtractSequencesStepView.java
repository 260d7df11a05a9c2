/*
 * Lets the user choose where extracted sequences go, either as separate sequences or as a new
 * list, through two radio buttons, and shows how many sequences the selected objects hold. Each
 * click on a button calls commit, which writes both choices into the step's parameters. updateUI
 * reads the selected objects from the step model, adds up their sequence counts and either fills
 * in the count label or, when the count could exceed the int range, disables and clears both
 * choices. Parameters are always reached through a new ExtractSequencesInterpreter from getParams,
 * so the view keeps no copy of them.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.algorithms.extractsequences.ExtractSequencesInterpreter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

class ExtractSequencesStepView extends ClcWizardStepView {
    /**
     * Integer formatter shared by every number written into the count label, so large counts get
     * the locale's digit grouping.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final ClcWizardStepLayout parameterPanel = new ClcWizardStepLayout();
    private final JLabel sequenceCountLabel;
    private final JRadioButton extractSeqButton;
    private final JRadioButton createListButton;

    ExtractSequencesStepView(ClcWizardStepModel model, WorkbenchManager manager) {
        super(model);
        StandardLayout destinationLayout = new StandardLayout();
        StandardLayout countLayout = new StandardLayout();
        this.sequenceCountLabel = new JLabel();
        this.extractSeqButton = new JRadioButton(this.getParams().extractSequences.getShortDescription());
        this.extractSeqButton.setToolTipText(this.getParams().getToolTip((Key) this.getParams().extractSequences));
        this.createListButton = new JRadioButton(this.getParams().newList.getShortDescription());
        this.createListButton.setToolTipText(this.getParams().getToolTip((Key) this.getParams().newList));
        // One listener serves both buttons, so the parameters follow the visible choice right
        // after each click rather than only when the step is left.
        ActionListener commitListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                ExtractSequencesStepView.this.commit();
            }
        };
        this.extractSeqButton.addActionListener(commitListener);
        this.createListButton.addActionListener(commitListener);
        // The group makes the buttons mutually exclusive, so commit writes at most one of the two
        // flags as true.
        ButtonGroup group = new ButtonGroup();
        group.add(this.extractSeqButton);
        group.add(this.createListButton);
        destinationLayout.addComp(this.extractSeqButton);
        destinationLayout.addComp(this.createListButton);
        countLayout.addComp(this.sequenceCountLabel);
        this.parameterPanel.addComponentGroup("Destination", destinationLayout);
        this.parameterPanel.addComponentGroup("Number of sequences", countLayout);
    }

    /**
     * Writes both flags, not just the selected one, so the choice that was deselected is cleared
     * in the parameters. Always returns true.
     */
    public boolean commit() {
        ExtractSequencesInterpreter params = this.getParams();
        params.setExtractToSequences(this.extractSeqButton.isSelected());
        params.setExtractToList(this.createListButton.isSelected());
        return true;
    }

    public JComponent getUI() {
        return this.parameterPanel;
    }

    public void updateUI() {
        // Assumes the step model is the destination step of ExtractSequenceAction; any other model
        // type throws ClassCastException here.
        ExtractSequenceAction.ExtractSequenceDestinationStep model = (ExtractSequenceAction.ExtractSequenceDestinationStep)this.getModel();
        ExtractSequencesInterpreter params = this.getParams();
        // If the model cannot report the selected objects, the label and enabled states are left
        // as they were and only the selection is restored from the parameters.
        if (model.knowsSelectedObjects()) {
            ClcObject[] selectedObjects = model.getSelectedObjects();
            long singleCount = 0L;
            long pairCount = 0L;
            long ungroupedCount = 0L;

            for(int i = 0; i < selectedObjects.length; ++i) {
                ClcObject object = selectedObjects[i];
                // Every selected object must be BasicSequenceAccessible, or the cast throws.
                BasicSequenceAccessor accessor = ((BasicSequenceAccessible)object).getBasicSequenceAccessor();
                if (accessor.knowsGroupedBasicSequenceCounts()) {
                    // group size 1 counts single sequences, group size 2 counts pairs
                    long singles = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                    long pairs = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                    singleCount += singles;
                    pairCount += pairs;
                } else {
                    // Without grouped counts, it is unknown whether these sequences are single or
                    // paired.
                    long count = accessor.getBasicSequenceCount(SequenceType.REGULAR);
                    ungroupedCount += count;
                }
            }

            // The maximum treats every ungrouped sequence as possibly paired and so counts it
            // twice, while the displayed count counts it once. Example: 3 singles, 2 pairs and 5
            // ungrouped give maximum 3 + 4 + 10 = 17 and displayed 3 + 4 + 5 = 12.
            long maximumCount = singleCount + 2L * pairCount + 2L * ungroupedCount;
            long displayedCount = singleCount + 2L * pairCount + ungroupedCount;
            // Above Integer.MAX_VALUE both choices are disabled and cleared, and the early return
            // skips restoring them from the parameters.
            if (2147483647L < maximumCount) {
                this.sequenceCountLabel.setText("Too many sequences (" + this.nf.format(maximumCount) + ")");
                this.sequenceCountLabel.setForeground(Color.RED);
                this.extractSeqButton.setEnabled(false);
                this.createListButton.setEnabled(false);
                this.extractSeqButton.setSelected(false);
                this.createListButton.setSelected(false);
                return;
            }

            this.createListButton.setEnabled(true);
            this.sequenceCountLabel.setForeground(Color.BLACK);
            // When every object reported grouped counts, the label splits paired and single
            // sequences. For example, 2 pairs and 3 singles show 4 sequences in pairs plus the
            // text for 3 single sequences.
            if (ungroupedCount == 0L) {
                String countString = StringTools.getCountString(singleCount, "single sequence", this.nf);
                this.sequenceCountLabel.setText("Found " + this.nf.format(2L * pairCount) + " sequences in pairs and " + countString);
            } else {
                this.sequenceCountLabel.setText("Found " + StringTools.getCountString(displayedCount, "sequence", this.nf));
            }
        }

        // Restores the buttons from the parameters, so a choice that was committed earlier
        // survives a redraw of the step.
        this.extractSeqButton.setSelected(params.isExtractToSequences());
        this.createListButton.setSelected(params.isExtractToList());
    }

    /**
     * Builds a new interpreter on each call over the step model's parameters, which requires the
     * model to be an AlgoWizardStepModel.
     */
    private ExtractSequencesInterpreter getParams() {
        return new ExtractSequencesInterpreter(((AlgoWizardStepModel)this.getModel()).getParameters());
    }
}
