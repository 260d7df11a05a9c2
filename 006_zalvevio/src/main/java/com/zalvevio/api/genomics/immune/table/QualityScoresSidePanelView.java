/*
 * Shows a checkbox with a gradient chooser in the row below it, and keeps both in step with a
 * QualityScoresSidePanelModel in each direction. Ticking the box writes straight to the model's
 * show setting. The model's listener callbacks and updateUI refresh the controls from the model.
 * The chooser edits the model's own gradient instance directly. cleanup must run when the view is
 * discarded so that the model stops calling back into it.
 */
package com.zalvevio.api.genomics.immune.table;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class QualityScoresSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 1L;

    private final JPanel component = new JPanel(new GridBagLayout());
    private final JCheckBox checkBox = new JCheckBox("Color CDR3 by average quality score");
    private final GradientChooser gradientChooser;

    private final ViewListener viewListener = new ViewListener();

    /**
     * Constructor that takes model object as argument.
     *
     * @param model model object
     */
    public QualityScoresSidePanelView(QualityScoresSidePanelModel model) {
        super(model);

        GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();

        component.add(checkBox, constraints);
        // Moving to the next grid row places the gradient chooser under the checkbox and not
        // beside it.
        constraints.gridy++;

        // The chooser edits the model's own ColorGradientModel, so its edits reach the model's
        // gradient listener without any code in this view.
        gradientChooser = new GradientChooser(model.getColorGradientModel());
        component.add(gradientChooser, constraints);

        checkBox.addItemListener(e -> model.setShowQualityScores(checkBox.isSelected()));
        model.addListener(viewListener);
    }

    @Override
    public void cleanup() {
        // The listener is removed before the parent's cleanup so that the model no longer calls
        // updateGradientChooser on a discarded view.
        getQualityScoresModel().removeListener(viewListener);

        super.cleanup();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    private QualityScoresSidePanelModel getQualityScoresModel() {
        return (QualityScoresSidePanelModel) getModel();
    }

    @Override
    public void updateUI(SidePanelModel model) {
        updateShowQualityScoresCheckbox();
        updateGradientChooser();
    }

    private void updateShowQualityScoresCheckbox() {
        QualityScoresSidePanelModel mdl = getQualityScoresModel();

        // Update selection
        boolean showQualityScores = mdl.isShowQualityScores();
        // Setting the selection here can fire the item listener, but the model's setter ignores a
        // value equal to the current one, so this causes no further update.
        checkBox.setSelected(showQualityScores);

        // Update enabled state
        boolean areQualityScoresAvailable = mdl.areQualityScoresAvailable();
        // When scores are unavailable, the box stays ticked or unticked as stored but cannot be
        // changed, and a tooltip gives the reason.
        if (areQualityScoresAvailable) {
            checkBox.setEnabled(true);
            checkBox.setToolTipText(null);
        } else {
            checkBox.setEnabled(false);
            checkBox.setToolTipText("CDR3 quality scores are not available in the given data");
        }
    }

    private void updateGradientChooser() {
        QualityScoresSidePanelModel mdl = getQualityScoresModel();
        // The chooser is enabled only when both flags are true. For example, show ticked with
        // available false leaves it disabled.
        gradientChooser.setEnabled(mdl.isShowQualityScoresSelectedAndAvailable());
    }

    private class ViewListener implements QualityScoresSidePanelModel.Listener {

        @Override
        public void showQualityScoresChanged(boolean newValue) {
            updateGradientChooser();
        }

        /**
         * A gradient change does not affect whether the checkbox or chooser is enabled, so nothing
         * needs refreshing.
         */
        @Override
        public void gradientModelChanged() {
            // Ignore
        }
    }
}
