/*
 * Builds the wizard step where the user chooses whether the selected sequence objects go out as
 * separate sequences or into one new list, and previews how many sequences that produces. The two
 * radio buttons write their state into an ExtractSequencesInterpreter that wraps the step model's
 * parameters, through commit(). updateUI() reads the selected objects from the model and totals
 * their sequence counts into maxCount. It then either disables both choices, when the total
 * exceeds int range, or shows the counts. checkSingleSeqExportCount() combines maxCount with the
 * stored choice to show or clear a warning, so it depends on updateUI() having set maxCount first.
 */
package com.zalvevio.plugins.actions;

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
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final ClcWizardStepLayout parameterPanel;
    private final JLabel sequenceCountLabel;
    private final JLabel warningLabel;
    private final JRadioButton extractSeqButton;
    private final JRadioButton createListButton;
    /**
     * Field initializers run only after super(model) returns, which is why getModel() can be read
     * here; the cast requires the model to be an AlgoWizardStepModel.
     */
    private final ExtractSequencesInterpreter params = new ExtractSequencesInterpreter(((AlgoWizardStepModel) getModel()).getParameters());
    /**
     * Upper bound on the number of sequences produced, set by updateUI(); it stays 0 until a
     * selection has been counted.
     */
    private long maxCount;

    ExtractSequencesStepView(ClcWizardStepModel model, WorkbenchManager manager) {
        super(model);
        parameterPanel = new ClcWizardStepLayout();
        StandardLayout choosePanel = new StandardLayout();
        StandardLayout previewPanel = new StandardLayout();
        sequenceCountLabel = new JLabel();
        warningLabel = new JLabel();

        extractSeqButton = new JRadioButton(params.extractSequences.getShortDescription());
        extractSeqButton.setToolTipText(params.getToolTip(params.extractSequences));
        createListButton = new JRadioButton(params.newList.getShortDescription());
        createListButton.setToolTipText(params.getToolTip(params.newList));
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // commit() must run before the check so that params holds the newly clicked
                // choice, which checkSingleSeqExportCount() reads.
                commit();
                checkSingleSeqExportCount();
            }
        };
        extractSeqButton.addActionListener(listener);
        createListButton.addActionListener(listener);
        ButtonGroup bg = new ButtonGroup();
        bg.add(extractSeqButton);
        bg.add(createListButton);

        choosePanel.addComp(extractSeqButton);
        choosePanel.addComp(createListButton);
        previewPanel.addComp(sequenceCountLabel);
        previewPanel.addComp(warningLabel);

        parameterPanel.addComponentGroup("Destination", choosePanel);
        parameterPanel.addComponentGroup("Number of sequences", previewPanel);
    }

    /**
     * Copies the radio buttons' selection into the parameters and never rejects it.
     */
    public boolean commit() {
        params.setExtractToSequences(extractSeqButton.isSelected());
        params.setExtractToList(createListButton.isSelected());
        return true;
    }

    public JComponent getUI() {
        return parameterPanel;
    }

    public void updateUI() {
        ExtractSequenceAction.ExtractModeWizardStepModel model = (ExtractSequenceAction.ExtractModeWizardStepModel) getModel();
        if (model.knowsSelectedObjects()) {
            ClcObject[] selectedObjects = model.getSelectedObjects();
            long totalSingleCount = 0, totalPairedCount = 0, totalUnknownCount = 0;
            for (ClcObject o : selectedObjects) {
                // Each selected object must be BasicSequenceAccessible, or this cast throws.
                BasicSequenceAccessor accessor = ((BasicSequenceAccessible) o).getBasicSequenceAccessor();
                if (accessor.knowsGroupedBasicSequenceCounts()) {
                    long singleCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                    long pairedCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                    totalSingleCount += singleCount;
                    totalPairedCount += pairedCount;
                } else {
                    // Without grouped counts it is not known how these sequences split into
                    // singles and pairs.
                    totalUnknownCount += accessor.getBasicSequenceCount(SequenceType.REGULAR);
                }
            }
            // Unknown sequences count twice for the upper bound and once for the lower bound; for
            // example, 10 single, 5 paired and 3 unknown give maxCount 10+10+6 = 26 and minCount
            // 10+10+3 = 23.
            maxCount = totalSingleCount + 2 * totalPairedCount + 2 * totalUnknownCount;
            long minCount = totalSingleCount + 2 * totalPairedCount + totalUnknownCount;
            int capacity = Integer.MAX_VALUE;
            // A total beyond int range disables and clears both choices and returns early, so the
            // selection is not restored from params below.
            if (capacity < maxCount) {
                sequenceCountLabel.setText("Too many sequences (" + nf.format(maxCount) + ")");
                sequenceCountLabel.setForeground(Color.RED);
                extractSeqButton.setEnabled(false);
                createListButton.setEnabled(false);

                extractSeqButton.setSelected(false);
                createListButton.setSelected(false);

                return;
            }
            createListButton.setEnabled(true);

            sequenceCountLabel.setForeground(Color.BLACK);
            // With exact counts the label splits paired and single sequences; otherwise it shows
            // only the lower bound.
            if (totalUnknownCount == 0) {
                String sequenceCountStr = StringTools.getCountString(totalSingleCount, "single sequence", nf);
                sequenceCountLabel.setText("Found " + nf.format(2 * totalPairedCount) + " sequences in pairs and " + sequenceCountStr);
            } else {
                sequenceCountLabel.setText("Found " + StringTools.getCountString(minCount, "sequence", nf));
            }
            checkSingleSeqExportCount();
        }
        // This also runs when the model does not know its selected objects, so the buttons reflect
        // the stored parameters unless the early return above was taken.
        extractSeqButton.setSelected(params.isExtractToSequences());
        createListButton.setSelected(params.isExtractToList());
    }

    private void checkSingleSeqExportCount() {
        // Warns only above 100 sequences and only when extraction to single sequences is chosen;
        // any other state clears the label.
        if (maxCount > 100 && params.isExtractToSequences()) {
            warningLabel.setForeground(Color.RED);
            warningLabel.setText("Warning: Extracting to single sequences will create " + nf.format(maxCount) + " new sequences!");
        } else {
            warningLabel.setText("");
        }
    }
}
