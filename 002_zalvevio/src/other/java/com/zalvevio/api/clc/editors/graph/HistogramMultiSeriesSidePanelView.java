/*
 * Replaces the inherited multi-series panel with a single color swatch for the currently selected
 * histogram series. The constructor builds the swatch and then attaches its listener. A click
 * opens a color chooser that starts from the selected series' dot color and writes the chosen
 * color back to that series. updateViewFromModel repaints the swatch from the model and sets a
 * flag while it does, and the click handler checks that flag.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/**
 * UI for multi series panel for dot properties used in histograms. <br /> 
 */
public class HistogramMultiSeriesSidePanelView extends DefaultMultiSeriesSidePanelView {

	private static final long serialVersionUID = 4605889472041164842L;


	public HistogramMultiSeriesSidePanelView(final HistogramMultiSeriesSidePanelModel model) {
		super(model);
		
		// Must come before addListeners, because that method attaches to dotColorLabel, which is
		// only created here.
		populateView();
		addListeners();
	}
	
	@Override
	protected GroupedMultiSeriesSidePanelModel getGroupModel() {
		// No grouped model is used for this view.
		return null;
	}

	@Override
	protected DefaultMultiSeriesSidePanelModel getViewModel() {
		return (DefaultMultiSeriesSidePanelModel) getModel();
	}

	@Override
	protected void populateView() {
		// A new ParameterPanel replaces any view the parent may have built, so only the swatch
		// appears.
		this.view = new ParameterPanel();
		
		dotColorLabel = new JLabel();
		// A JLabel is not opaque by default, and without this its background color would not be
		// painted, so the swatch would stay blank.
		dotColorLabel.setOpaque(true);
		dotColorLabel.setPreferredSize(new Dimension(40, 15));
		dotColorLabel.setBorder(new LineBorder(Color.BLACK, 1));
		this.view.addPair(new ParameterPair("Line color", dotColorLabel));		
	}
	
	@Override
	protected void addListeners() {
		// The model is read once when the listener is created, but the selected series is looked
		// up on each click.
		final HistogramMultiSeriesSidePanelModel model = (HistogramMultiSeriesSidePanelModel) getModel();

		dotColorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (isUpdatingViewFromModel) return;
				
				final HistogramSingleSeriesSidePanelModel selectedModel = model.getCurrentHistogramModel();
				
				// showDialog returns null when the user cancels, and the check below then leaves
				// the color unchanged.
				Color iColor = JColorChooser.showDialog(HistogramMultiSeriesSidePanelView.this, "Line color", selectedModel.getDotColor());
				if (iColor != null) {
					selectedModel.setDotColor(iColor);
				}
			}
		});
	}

	@Override
	protected void updateViewFromModel() {
		this.isUpdatingViewFromModel = true;
		updateViewFromModelInner();
		this.isUpdatingViewFromModel = false;
	}
	
	@Override
	protected void updateViewFromModelInner() {
		HistogramSingleSeriesSidePanelModel selectedModel = ((HistogramMultiSeriesSidePanelModel)getModel()).getCurrentHistogramModel();

		// The swatch shows the dot color of the series selected at refresh time.
		dotColorLabel.setBackground(selectedModel.getDotColor());
	}
	
}
