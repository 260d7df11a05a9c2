/*
 * Base for match stack models that pins the id to the interface ID and builds the default text
 * shown when the row limit is hit.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractMatchStackModel extends AbstractTrackSessionViewModel implements MatchStackModel {
	
	@Override
	public final String getId() {
		return ID;
	}

	/**
	 * The number is inserted as given, with no check; for rows = 40 the text begins "Only showing
	 * 40 rows."
	 */
	public static String getDefaultStackRowLimitExceededMessage(int rows) {
        return "Only showing " + rows + " rows. Adjust \"Packed read height\" or convert to track to see more.";
    }
}
