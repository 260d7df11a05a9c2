/*
 * Wizard step view that builds, on first request, a panel with one group of three output check
 * boxes for a SNP BLAST algorithm, with the feature box selected at start. Any box click runs
 * commit and then tells the step model that its content changed. Here commit just returns true,
 * and updateUI has an empty body.
 */
package com.zalvevio.api.gene.algorithms.snp.wizard;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.gene.algorithms.snp.SnpBlastMultiThreadedAlgorithm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

@Deprecated
public class SnpBlastOutputParametersStepView extends ClcWizardStepView {



    /**
     * Labels by index: 0 titles the group, 1 labels the text box, 2 the feature box and 3 the
     * annotate box.
     */
    private static final String[] strings = new String[] {

       "",
       "",
       "",
       ""

    };

    private ClcWizardStepLayout panel;

    private JCheckBox featureBox;
    private JCheckBox textBox;
    private JCheckBox annotateBox;

    public SnpBlastOutputParametersStepView(ClcWizardStepModel stepModel) {
        super(stepModel);
    }
    /**
     * The casts throw ClassCastException if the model is not an AlgorithmWizardStepModel or holds
     * another algorithm type.
     */
    private SnpBlastMultiThreadedAlgorithm getAlgorithm() {
       return (SnpBlastMultiThreadedAlgorithm)((AlgorithmWizardStepModel)getModel()).getAlgorithm();
    }

    public boolean commit() {
        return true;

    }

    public void updateUI() {
    }

    public JComponent getUI() {
        // The panel is built lazily and cached, so repeated calls return the same components and
        // the listeners are attached only once.
        if (panel == null) {
            panel = new ClcWizardStepLayout();
            StandardLayout ncbiOptionsLayout;

            ncbiOptionsLayout = new StandardLayout();
            panel.addComponentGroup(strings[0], ncbiOptionsLayout);
            featureBox = new JCheckBox(strings[2]);
            ncbiOptionsLayout.addComp(featureBox);
            featureBox.setSelected(true);
            textBox = new JCheckBox(strings[1]);
           ncbiOptionsLayout.addComp(textBox);
            annotateBox = new JCheckBox(strings[3]);
           ncbiOptionsLayout.addComp(annotateBox);

            // A single listener is shared by all three boxes, so each click triggers the same
            // commit and change notice.
            ActionListener l = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    commit();
                    ((AlgorithmWizardStepModel)getModel()).fireModelChanged();
                }
            };
            featureBox.addActionListener(l);
            textBox.addActionListener(l);
            annotateBox.addActionListener(l);

        }
        return panel;
    }

}
