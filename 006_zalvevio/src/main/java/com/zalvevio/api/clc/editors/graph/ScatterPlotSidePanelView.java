/*
 * Builds the scatter plot side panel from a check box the caller passes in, three widgets for line
 * width, type and colour that are bound to the model's line properties, and an optional second
 * check box placed after them. Clicking the first box enables or disables the three widgets. Each
 * view refresh reloads the widgets from the model and then applies that enabled state again.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypePropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class ScatterPlotSidePanelView extends DefaultPlotSidePanelView {
	
	private JCheckBox comp;
	
	private static final long serialVersionUID = -596438526620056689L;

	private final SeriesLineWidthPropertyWidget lineWidthWidget;
	private final SeriesLineTypePropertyWidget lineTypeWidget;
	private final SeriesColorPropertyWidget lineColorWidget;
	
	public ScatterPlotSidePanelView(ScatterPlotSidePanelModel model, JCheckBox comp, JCheckBox corr) {
		super(model);
		
		this.comp = comp;
		
		// Each supplier asks the model again every time it is called, rather than holding on to
		// one property object.
		lineWidthWidget = new SeriesLineWidthPropertyWidget(() -> model.getLineWidthProperty());
		lineTypeWidget = new SeriesLineTypePropertyWidget(() -> model.getLineTypeProperty());
		lineColorWidget = new SeriesColorPropertyWidget(() -> model.getLineColorProperty());
		ActionListener myActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		};
		// An action listener fires only on user clicks and not on setSelected calls, so
		// updateViewInternal must also call updateEnabled.
		comp.addActionListener(myActionListener);
		view.addPair(comp);
		view.addPair(new ParameterPair("Line width", lineWidthWidget.getComponent()), 1);
		view.addPair(new ParameterPair("Line type", lineTypeWidget.getComponent()), 1);
		view.addPair(new ParameterPair("Line color", lineColorWidget.getComponent()), 1);
		// The second box is optional; when it is null, only the first box and the line widgets are
		// shown.
		if(corr!= null)
			view.addPair(corr);
	}
	
	// The line settings only apply while the line check box is selected
	private void updateEnabled() {
		boolean selected = comp.isSelected();
		lineWidthWidget.setEnabled(selected);
		lineTypeWidget.setEnabled(selected);
		lineColorWidget.setEnabled(selected);
	}
	
	@Override
	protected void updateViewInternal(SidePanelModel model) {
        super.updateViewInternal(model);
        lineWidthWidget.updateWidget();
        lineTypeWidget.updateWidget();
        lineColorWidget.updateWidget();
        // This runs after the widgets are refreshed, so their enabled state matches the check box
        // as it now stands.
        updateEnabled();
	}
}
