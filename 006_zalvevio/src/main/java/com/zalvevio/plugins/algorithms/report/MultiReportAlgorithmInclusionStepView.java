/*
 * Builds a wizard step panel with one checkbox per report element algorithm of the given model,
 * plus Select All and Deselect All buttons, and keeps the checkboxes and the model's inclusion
 * flags in step. A checkbox click writes its own state to the model at once. The buttons set every
 * checkbox and model entry and then fire one model change. updateUI reads the flags back from the
 * model, so checkbox i always stands for element i of the list read at construction.
 */
package com.zalvevio.plugins.algorithms.report;

import com.zalvevio.api.free.algorithms.framework.MultiReportAlgorithmWizardStepModel;
import com.zalvevio.api.free.algorithms.framework.ReportElementAlgorithm;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public final class MultiReportAlgorithmInclusionStepView extends ClcWizardStepView {

    private final ClcWizardStepLayout ui;
    /**
     * Indexed the same way as the model's algorithm list at construction time; its length is
     * fixed, so elements added to the model later get no checkbox.
     */
    private final JCheckBox[] checkBoxes;

    public MultiReportAlgorithmInclusionStepView(final MultiReportAlgorithmWizardStepModel model) {
        super(model);

        StandardLayout subPanel = new StandardLayout();
        ui = new ClcWizardStepLayout();

        List<ReportElementAlgorithm> algorithms = model.getReportElementAlgorithms();
        checkBoxes = new JCheckBox[algorithms.size()];
        for (int i = 0; i < checkBoxes.length; i++) {
            // The anonymous listener can only capture an effectively final variable, and i keeps
            // changing, so each listener keeps its own copy of the index.
            final int number = i;
            checkBoxes[i] = new JCheckBox(algorithms.get(i).getName());
            checkBoxes[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    model.setElementIncluded(number, checkBoxes[number].isSelected(), true);
                }
            });
            subPanel.addComp(checkBoxes[i]);
        }

        JButton selectAll = new JButton("Select All");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < checkBoxes.length; i++) {
                    checkBoxes[i].setSelected(true);
                    // Passes false for each element, then fires a single model change after the
                    // loop instead of one per element.
                    model.setElementIncluded(i, true, false);
                }
                model.fireModelChanged();
            }
        });

        JButton deselectAll = new JButton("Deselect All");
        deselectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < checkBoxes.length; i++) {
                    checkBoxes[i].setSelected(false);
                    model.setElementIncluded(i, false, false);
                }
                model.fireModelChanged();
            }
        });

        subPanel.addComps(selectAll, deselectAll);

        ui.addComponentGroup("Include analyses", subPanel);

        // Sets the initial checkbox states from the model rather than leaving them all unselected.
        updateUI();
    }

    /**
     * Always succeeds, because each change is written to the model as soon as it is made.
     */
    public boolean commit() {
        return true;
    }

    public void updateUI() {
        MultiReportAlgorithmWizardStepModel model = (MultiReportAlgorithmWizardStepModel) getModel();
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setSelected(model.isElementIncluded(i));
        }
    }

    public JComponent getUI() {
        return ui;
    }
}
