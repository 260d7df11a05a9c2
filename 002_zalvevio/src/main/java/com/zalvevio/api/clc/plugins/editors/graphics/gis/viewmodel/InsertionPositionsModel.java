/*
 * Declares a track session view model, identified by ID, that exposes an
 * InsertionPositionProvider, with a constant giving that provider's property name.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;

public interface InsertionPositionsModel extends TrackSessionViewModel {
	String ID = "Insertion Positions";
	
	public static final String INSERTION_POSITION_PROVIDER_PROPERTY = "insertionPositionProvider";
	
    InsertionPositionProvider getInsertionPositionProvider();
}
