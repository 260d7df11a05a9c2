package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.clc.editors.graph.DotType;

import javax.swing.JComboBox;

public class SeriesDotTypePropertyWidget extends SeriesPropertyComboBoxWidget<DotType, SeriesDotTypeProperty> {
    
    public static final String LABEL = "Dot type";
    
    public SeriesDotTypePropertyWidget(CurrentPropertySource<SeriesDotTypeProperty> property) {
	super(property, DotType.class, DotType.VALUES.toArray(new DotType[0]));
    }
    
    /**
     * Doesn't update the property (intended for GUI update of when multiple series are selected with different
     * properties).
     */
    public void setNoSelection() {
	// Clearing the selection fires item events. Silencing stops them from writing null into the
	// property and sending a change event.
	beginSilenceListener();
	try {
	    final JComboBox<DotType> comboBox = getComponent();
	    comboBox.setSelectedItem(null);
	} finally {
	    endSilenceListener();
	}
    }
    
}
