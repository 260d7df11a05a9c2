/*
 * Callback for a grouped list's selection: either an entry model was selected or none is.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.clc.gui.listing.StyledListEntryModel;

public interface GroupedStyledListSelectionListener<E extends StyledListEntryModel> {

	void onNoEntrySelected();

	void onEntrySelected(E entryModel);
}
