/*
 * Lets the user choose a series line width from a combo box holding all LineWidth constants in
 * declaration order, built on the shared combo-box widget.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.clc.editors.graph.LineWidth;

public class SeriesLineWidthPropertyWidget extends SeriesPropertyComboBoxWidget<LineWidth, SeriesLineWidthProperty> {
    
    public static final String LABEL = "Line width";
    
    public SeriesLineWidthPropertyWidget(CurrentPropertySource<SeriesLineWidthProperty> propertySource) {
	super(propertySource, LineWidth.class, LineWidth.values());
    }
    
}
