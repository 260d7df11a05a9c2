/*
 * Side panel for one box plot series, with a dot type combo box and a clickable color swatch that
 * each write straight into the single series model; updateUI copies the model's dot type and color
 * back into the two controls.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class BoxPlotDataSeriesSidePanelView extends SidePanelView {
    
    private static final long serialVersionUID = 73419543459276423L;

    protected ParameterPanel view = null;
    
    private JComboBox<DotType> dotTypeBox;
    private JPanel colorLabel;

    @SuppressWarnings("serial")
    public BoxPlotDataSeriesSidePanelView(final DefaultSingleSeriesSidePanelModel model) {
        super(model);
        
        view = new ParameterPanel();
        
        dotTypeBox = new JComboBox<DotType>(DotType.VALUES.toArray(new DotType[0]));
        dotTypeBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Swing calls this for both the deselected and the selected item on a change, so
                // the model receives the current selection on each call.
                model.setDotType((DotType)dotTypeBox.getSelectedItem());
            }
        });
        view.addPair(new ParameterPair("Dot type", dotTypeBox));
        colorLabel = new JPanel();
        colorLabel.setPreferredSize(new Dimension(40, 15));
        colorLabel.setBorder(new LineBorder(Color.BLACK, 1));
        colorLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Color color = JColorChooser.showDialog(BoxPlotDataSeriesSidePanelView.this, "Color", model.getDotColor());
                // A null result means the chooser was cancelled, and the model keeps its color.
                if (color != null) {
                    model.setDotColor(color);
                }
            }
        });
        view.addPair(new ParameterPair("Color", colorLabel));
    }
        
    public JComponent getComponent() {
        return view;
    }
    
    /**
     * Updates the UI depending on the current model setup.
     */
    public void updateUI(SidePanelModel panelModel) {
        DefaultSingleSeriesSidePanelModel singleSeriesModel = (DefaultSingleSeriesSidePanelModel)panelModel;
        
        int dotType = singleSeriesModel.getDotType().asInt();
        // The combo index is taken to equal the dot type's asInt value, so DotType.VALUES order
        // must match it; selecting only on a difference avoids firing the listener when nothing
        // changed.
        if (dotType != dotTypeBox.getSelectedIndex()) {
            dotTypeBox.setSelectedIndex(dotType);
        }

        Color lineColor = singleSeriesModel.getDotColor();
        // The swatch shows the color as its background, replaced only when it differs.
        if (!lineColor.equals(colorLabel.getBackground())) {
            colorLabel.setBackground(lineColor);
        }
        
    }
}
