/*
 * Lets the user choose a series line type from a combo box that lists every LineType constant in
 * declaration order, using the shared combo-box widget logic.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.clc.editors.graph.LineType;

public class SeriesLineTypePropertyWidget extends SeriesPropertyComboBoxWidget<LineType, SeriesLineTypeProperty> {
    
    public static final String LABEL = "Line type";
    
    public SeriesLineTypePropertyWidget(CurrentPropertySource<SeriesLineTypeProperty> propertySource) {
	super(propertySource, LineType.class, LineType.values());
    }
    
}
