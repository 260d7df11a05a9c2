/*
 * Builds the Swing controls for the contents side panel: two combo boxes for the upper and lower
 * comparison, a gradient chooser for each, and three radio buttons for the diagonal source. The
 * combo boxes and gradient choosers work directly on the model's own sub-models, so edits there
 * reach the model without any code in this class. Radio button clicks call the model's diagonal
 * setters. updateUI pushes the model's diagonal state back onto the buttons.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * View for {@link PairwiseComparisonContentsSidePanelModel}.
 * 
 */
public final class PairwiseComparisonContentsSidePanelView extends SidePanelView
{
	private static final long serialVersionUID = -3047193617075712310L;
	private final StandardLayout panel = new StandardLayout();
    private final JRadioButton diagonalFromUpper;
    private final JRadioButton diagonalFromLower;
    private final JRadioButton noDiagonal;
    private final JComboBox<PairwiseComparisonContentsSidePanelModel.NamedKey> upperComparisons;
    private final JComboBox<PairwiseComparisonContentsSidePanelModel.NamedKey> lowerComparisons;

    /**
     * Set by updateUI while it syncs the radio buttons, so the item listeners don't echo that
     * change back into the model.
     */
    private boolean suppressEvents;

    public PairwiseComparisonContentsSidePanelView(final PairwiseComparisonContentsSidePanelModel model)
    {
        super(model);
        // The tooltip is built once from the comparison keys present when the view is created.
        String toolTipText = model.getDescriptionHtml();
        // The combo boxes share the model's pick models, so a selection goes straight to the model
        // and updateUI never has to sync them.
        upperComparisons = new JComboBox<>(model.getUpperComparisonSelectionModel());
        upperComparisons.setToolTipText(toolTipText);
        lowerComparisons = new JComboBox<>(model.getLowerComparisonSelectionModel());
        lowerComparisons.setToolTipText(toolTipText);
        diagonalFromUpper = new JRadioButton("Diagonal from upper");
        diagonalFromUpper.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Only SELECTED counts, because the button group also sends DESELECTED to the
                // button losing its selection, and that event must not call a setter.
                if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED)
                {
                    model.setDiagonalFromUpper();
                }
            }
        });
        diagonalFromLower = new JRadioButton("Diagonal from lower");
        diagonalFromLower.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED)
                {
                    model.setDiagonalFromLower();
                }
            }
        });
        noDiagonal = new JRadioButton("No diagonal");
        noDiagonal.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED)
                {
                    model.setNoDiagonal();
                }
            }
        });
        // The button group keeps the three diagonal choices mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(diagonalFromUpper);
        group.add(diagonalFromLower);
        group.add(noDiagonal);
        panel.addComp(new JLabel("Upper comparison"));
        panel.addComp(upperComparisons, StandardLayout.FILL_ACROSS);
        panel.addComp(new JLabel("Upper comparison gradient"));
        panel.addComp(new GradientChooser(model.getUpperColorGradientModel()), StandardLayout.FILL_ACROSS);
        panel.addComp(new JLabel("Lower comparison"));
        panel.addComp(lowerComparisons, StandardLayout.FILL_ACROSS);
        panel.addComp(new JLabel("Lower comparison gradient"));
        panel.addComp(new GradientChooser(model.getLowerColorGradientModel()), StandardLayout.FILL_ACROSS);
        panel.addComp(diagonalFromUpper);
        panel.addComp(diagonalFromLower);
        panel.addComp(noDiagonal);
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

    public void updateUI(final SidePanelModel sidePanelModel)
    {
        final PairwiseComparisonContentsSidePanelModel model = (PairwiseComparisonContentsSidePanelModel) sidePanelModel;
        suppressEvents = true;
        diagonalFromUpper.setSelected(model.isDiagonalFromUpper());
        diagonalFromLower.setSelected(model.isDiagonalFromLower());
        // No diagonal is shown as selected when neither flag is set, which covers the null value
        // in the model.
        noDiagonal.setSelected(!model.isDiagonalFromUpper() && !model.isDiagonalFromLower());
        suppressEvents = false;
    }
}
