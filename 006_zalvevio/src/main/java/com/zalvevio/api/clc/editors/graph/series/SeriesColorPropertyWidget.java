/*
 * Shows a series colour as a small opaque label with a black border and lets the user pick a new
 * colour in a colour chooser by clicking it. The label's background is the widget's only copy of
 * the colour. updateWidget paints the property's colour into that background, and a chosen colour
 * is written back from the background through updateProperty.
 */
package com.zalvevio.api.clc.editors.graph.series;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class SeriesColorPropertyWidget extends SeriesPropertyWidget<SeriesColorProperty> {
    
    public static final Dimension PREFERRED_SIZE = new Dimension(40, 15);
    public static final String LABEL = "Color";
    private final JLabel colorLabel = new JLabel();
    
    public SeriesColorPropertyWidget(CurrentPropertySource<SeriesColorProperty> property) {
	super(property);
	
	// A JLabel paints its background only when opaque, so without this the colour would not show.
	colorLabel.setOpaque(true);
	colorLabel.setPreferredSize(PREFERRED_SIZE);
	colorLabel.setBorder(new LineBorder(Color.BLACK, 1));
	colorLabel.addMouseListener(new SeriesColorPropertyWidgetMouseListener());
    }

    @Override
    protected void doUpdateWidget(SeriesColorProperty property) {
	Color value = property.getValue();
	colorLabel.setBackground(value);
    }

    @Override
    protected void doUpdateProperty(SeriesColorProperty property) {
	Color value = colorLabel.getBackground();
	property.setValue(value);
    }

    @Override
    public JLabel getComponent() {
	return colorLabel;
    }
    
    private class SeriesColorPropertyWidgetMouseListener extends MouseAdapter {

	@Override
	public void mouseClicked(MouseEvent e) {
	    final Color currentColor = colorLabel.getBackground();
	    // The chooser returns null when cancelled, and the check below then leaves both the label
	    // and the property unchanged.
	    final Color color = JColorChooser.showDialog(colorLabel, LABEL, currentColor);
	    if (color != null) {
		colorLabel.setBackground(color);
		updateProperty();
	    }
	}
	
    }
    
}
