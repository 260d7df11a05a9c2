package com.zalvevio.client.thin.gui.selectors.clcurl;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public interface ClcUrlSelector {
	public Widget getUi();

	/**
	 * @param listener
	 *            set the listener that gets notified when the selection is done
	 */
	public void setClcUrlSelectionDoneListener(ClcUrlSelectionListener listener);

	public void setPreSelectedElements(List<ClcUrlParameter> ClcUrlParameters);

	/**
	 * Sets the type constraints used to filter what can be browsed.
	 * 
	 * @param clcObjectTypeConstraints
	 */
	public void setBrowseFilter(ClcObjectTypeConstraints clcObjectTypeConstraints);

}
