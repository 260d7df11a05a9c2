/*
 * Shows the contents settings as Swing controls: two combo boxes for the upper and lower
 * comparison, a gradient chooser under each, and three grouped radio buttons for the diagonal. The
 * combo boxes and gradient choosers work directly on models owned by ContentsSidePanelModel, so
 * their edits reach that model without code here. Radio clicks call the model's diagonal setters.
 * updateUI pushes the model's diagonal state back into the buttons, and the updating flag keeps
 * that push from looping back into the model.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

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
 * A side panel view for the contents editor.
 */
public final class ContentsSidePanelView extends SidePanelView
{
    private static final long serialVersionUID = -3047193617075712310L;
    
    // Convenience layout
    private final StandardLayout layout = new StandardLayout();
    
    // Radio button that control the marking of the diagonal
    private final JRadioButton fromUpperButton;
    private final JRadioButton fromLowerButton;
    private final JRadioButton noDiagonalButton;
    
    // Comparison pickers combo boxes
    private final JComboBox<ContentsSidePanelModel.Comparison> upperCombo;
    private final JComboBox<ContentsSidePanelModel.Comparison> lowerCombo;
    
    // Ignores button events while the view is being updated from the model
    private boolean updating = false;
    
    /**
     * Constructor.
     *
     * @param model Contents side panel model
     */
    public ContentsSidePanelView(final ContentsSidePanelModel model)
    {
        super(model);
        
        // Tooltip describing the comparisons
        final String tooltip = model.getTooltip();
        
        // Put a pick box for the upper comparison
        upperCombo = new JComboBox<ContentsSidePanelModel.Comparison>(model.getUpperComparisons());
        // Both combos get the same tooltip, which lists the name and description of every
        // comparison.
        upperCombo.setToolTipText(tooltip);
        
        // Put a pick box for the lower comparison
        lowerCombo = new JComboBox<ContentsSidePanelModel.Comparison>(model.getLowerComparisons());
        lowerCombo.setToolTipText(tooltip);
        
        // Marks diagonal from the upper comparison
        fromUpperButton = new JRadioButton("Diagonal from upper");
        // The three radio listeners below share one pattern: ignore events during updateUI, and
        // act only when a button becomes selected.
        fromUpperButton.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent event)
            {
                // Returns here when the event comes from updateUI setting the button state rather
                // than from the user.
                if (updating)
                {
                    return;
                }
                
                // Only SELECTED is acted on. Selecting one button in the group deselects the
                // previous one, and that DESELECTED event must not change the model.
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    model.setDiagonalFromUpper();
                }
            }
        });
        
        // Marks diagonal from the lower comparison
        fromLowerButton = new JRadioButton("Diagonal from lower");
        fromLowerButton.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent event)
            {
                if (updating)
                {
                    return;
                }
                
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    model.setDiagonalFromLower();
                }
            }
        });
        
        // Marks no diagonal
        noDiagonalButton = new JRadioButton("No diagonal");
        noDiagonalButton.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent event)
            {
                if (updating)
                {
                    return;
                }
                
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    model.clearDiagonal();
                }
            }
        });
        
        // Collect diagonal buttons
        final ButtonGroup group = new ButtonGroup();
        // The group keeps at most one diagonal button selected at a time.
        group.add(fromUpperButton);
        group.add(fromLowerButton);
        group.add(noDiagonalButton);
        
        // Layout comparison combo boxes
        layout.addComp(new JLabel("Upper comparison"));
        layout.addComp(upperCombo, StandardLayout.FILL_ACROSS);
        
        
        // Layout upper color gradient widget
        layout.addComp(new JLabel("Upper comparison gradient"));
        // Each GradientChooser edits the model's own gradient, and the model's gradient listener
        // then fires the change.
        layout.addComp(new GradientChooser(model.getUpperGradient()), StandardLayout.FILL_ACROSS);
        
        layout.addComp(new JLabel("Lower comparison"));
        layout.addComp(lowerCombo, StandardLayout.FILL_ACROSS);
        
        // Layout lower color gradient widget
        layout.addComp(new JLabel("Lower comparison gradient"));
        layout.addComp(new GradientChooser(model.getLowerGradient()), StandardLayout.FILL_ACROSS);
        
        // Layout diagonal radio buttons
        layout.addComp(fromUpperButton);
        layout.addComp(fromLowerButton);
        layout.addComp(noDiagonalButton);
    }
    
    @Override
    public JComponent getComponent()
    {
        return layout;
    }
    
    @Override
    public void updateUI(final SidePanelModel model)
    {
        // Casts without checking, so the framework must pass the ContentsSidePanelModel this view
        // was built with.
        final ContentsSidePanelModel contentsModel = (ContentsSidePanelModel)model;
        
        updating = true;
        // Exactly one button ends up selected. A null diagonal makes both of the first two checks
        // false, so No diagonal is selected.
        fromUpperButton.setSelected(contentsModel.isDiagonalFromUpper());
        fromLowerButton.setSelected(contentsModel.isDiagonalFromLower());
        noDiagonalButton.setSelected(!contentsModel.isDiagonalFromUpper() && !contentsModel.isDiagonalFromLower());
        updating = false;
    }
}
