/*
 * Extends the multi-series side panel with line width, line type and line colour controls for the
 * series currently selected in the model. populateView builds the controls and addListeners
 * dereferences them, so population has to come first. User edits flow through the listeners into
 * the FunctionSingleSeriesSidePanelModel returned by getCurrentFunctionModel, and
 * updateViewFromModelInner copies that model's values back into the controls. Each listener
 * returns early while isUpdatingViewFromModel is set, so the controls are not written back to the
 * model during such updates.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * View for multiple function series.
 */
public class FunctionMultiSeriesSidePanelView extends DefaultMultiSeriesSidePanelView {

	private static final long serialVersionUID = -1776482329222430459L;
	
	// Line settings
	private JComboBox<LineWidth> lineWidthBox;
	private JComboBox<LineType> lineTypeBox;
	/**
	 * A plain panel used as a colour swatch: its background shows the current line colour and
	 * clicking it opens a colour chooser.
	 */
	private JPanel lineColorLabel;

    /**
     * Constructs view with model.
     * @param model the model underlying the view
     */
	public FunctionMultiSeriesSidePanelView(FunctionMultiSeriesSidePanelModel model) {
		super(model);
	}

	@Override
	protected void populateView() {
		super.populateView();
		
        lineWidthBox = new JComboBox<>(LineWidth.values());
        view.addPair(new ParameterPair("Line width", lineWidthBox));

        lineTypeBox = new JComboBox<>(LineType.values());
        view.addPair(new ParameterPair("Line type", lineTypeBox));

        lineColorLabel = new JPanel();
        // A fixed 40x15 size and a black border keep the swatch visible even when its colour
        // matches the surrounding panel.
        lineColorLabel.setPreferredSize(new Dimension(40, 15));
        lineColorLabel.setBorder(new LineBorder(Color.BLACK, 1));
        view.addPair(new ParameterPair("Line color", lineColorLabel));
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		// The cast holds because the constructor only accepts a FunctionMultiSeriesSidePanelModel.
		final FunctionMultiSeriesSidePanelModel model = (FunctionMultiSeriesSidePanelModel)getModel();

        lineWidthBox.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                // A combo box change fires DESELECTED for the old item and SELECTED for the new
                // one; acting only on SELECTED applies each change once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                	// The current series is looked up on every event, so the change goes to
                	// whichever series is selected at that moment.
                	FunctionSingleSeriesSidePanelModel currentModel = model.getCurrentFunctionModel();
                	
                	currentModel.setLineWidth(
                             (LineWidth)lineWidthBox.getSelectedItem());
                }
            }
        });
		
        lineTypeBox.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                if (e.getStateChange() == ItemEvent.SELECTED) {
                	FunctionSingleSeriesSidePanelModel currentModel = model.getCurrentFunctionModel();
                	
                	currentModel.setLineType(
                					(LineType)lineTypeBox.getSelectedItem());
                }
            }
        });
		
        lineColorLabel.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                
                FunctionSingleSeriesSidePanelModel currentModel = model.getCurrentFunctionModel();
                
                // The modal chooser opens at the series' present colour and returns null on
                // cancel, which leaves the colour as it was.
                Color newColor = JColorChooser.showDialog(FunctionMultiSeriesSidePanelView.this, "Line color", currentModel.getLineColor());
                if (newColor != null) {
                	currentModel.setLineColor(newColor);
                }
            }
        });
	}

	@Override
	protected void updateViewFromModelInner() {
		super.updateViewFromModelInner();
		
    	FunctionSingleSeriesSidePanelModel currentModel = ((FunctionMultiSeriesSidePanelModel)getModel()).getCurrentFunctionModel();

    	// Setting the selection fires the item listeners above, which is why each of them checks
    	// isUpdatingViewFromModel before writing to the model.
    	lineWidthBox.setSelectedItem(currentModel.getLineWidth());
    	lineTypeBox.setSelectedItem(currentModel.getLineType());
    	lineColorLabel.setBackground(currentModel.getLineColor());
	}
}
