package com.zalvevio.client.thin.gui.selectors.clcurl;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;

public interface ClcUrlSelectionListener {
	/**
	 * Triggered when the user confirms the selection.
	 * @param clcUrlSelections the selected elements
	 */
	void elementsSelected(List<ClcUrlParameter> clcUrlSelections);
	/**
	 * Triggered when user clicks on the cancel button
	 */
	void cancelSelected();
}
