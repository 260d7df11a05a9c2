/*
 * Extends the plot side panel with line width, line type and line color controls for a scatter
 * plot. Combo box actions and color clicks write to the model, and updateViewInternal copies the
 * model back into the widgets. The inherited isUpdatingViewFromModel flag stops those programmatic
 * changes from writing back. The point visibility check box passed in decides whether the three
 * line controls are enabled, both when it is clicked and on every view update.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * View of the basic side panel features for the scatter plot.
 */
public class ScatterPlotSidePanelView extends DefaultPlotSidePanelView {

    private static final long serialVersionUID = -596438526620056689L;

    /** widgets */
    private final JComboBox<LineType> lineTypeBox;
    private final JComboBox<LineWidth> lineWidthBox;
    private final JPanel lineColorLabel;
    /**
     * Kept so updateViewInternal can read the check box state.
     */
    private JCheckBox comp;
    
    public ScatterPlotSidePanelView(final ScatterPlotSidePanelModel model, JCheckBox pointVisPair, JCheckBox trendPair) {
        super(model);

        comp = pointVisPair;
        final JCheckBox jCheckBox = pointVisPair;

        // Runs only on later clicks, by which time the three widget fields are assigned.
        jCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                lineTypeBox.setEnabled(jCheckBox.isSelected());
                lineWidthBox.setEnabled(jCheckBox.isSelected());
                lineColorLabel.setEnabled(jCheckBox.isSelected());
            }
        });
        view.addPair(pointVisPair);

        lineWidthBox = new JComboBox<LineWidth>(LineWidth.values());
        lineWidthBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Setting the selection in updateViewInternal fires this action too; returning
                // here keeps that value from being written back to the model.
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setLineWidth((LineWidth) lineWidthBox.getSelectedItem());
            }
        });
        view.addPair(new ParameterPair("Line width", lineWidthBox), 1);

        lineTypeBox = new JComboBox<LineType>(LineType.values());
        lineTypeBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setLineType((LineType) lineTypeBox.getSelectedItem());
            }
        });
        view.addPair(new ParameterPair("Line type", lineTypeBox), 1);

        // A plain panel whose background shows the current line color and that opens a color
        // chooser when clicked.
        lineColorLabel = new JPanel();
        lineColorLabel.setPreferredSize(new Dimension(40, 15));
        lineColorLabel.setBorder(new LineBorder(Color.BLACK, 1));
        lineColorLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Clicks open the chooser only while the check box is selected; cancelling the
                // dialog returns null and leaves the color unchanged.
                if (jCheckBox.isSelected()) {
                    Color color = JColorChooser.showDialog(ScatterPlotSidePanelView.this, "Line color", model.getLineColor());
                    if (color != null) {
                        model.setLineColor(color);
                    }
                }
            }
        });
        view.addPair(new ParameterPair("Line color", lineColorLabel), 1);

        if (trendPair != null) {
            view.addPair(trendPair);
        }
    }

    @Override
    protected void updateViewInternal(SidePanelModel m) {
        super.updateViewInternal(m);

        ScatterPlotSidePanelModel model = (ScatterPlotSidePanelModel) m;

        lineWidthBox.setSelectedItem(model.getLineWidth());
        lineTypeBox.setSelectedItem(model.getLineType());

        // The model's line color must not be null here, since equals is called on it.
        Color color = model.getLineColor();
        if (!color.equals(lineColorLabel.getBackground())) {
            lineColorLabel.setBackground(color);
        }
        // Enabled states follow the check box on each update, as in its action listener.
        lineTypeBox.setEnabled(comp.isSelected());
        lineWidthBox.setEnabled(comp.isSelected());
        lineColorLabel.setEnabled(comp.isSelected());
    }
}
