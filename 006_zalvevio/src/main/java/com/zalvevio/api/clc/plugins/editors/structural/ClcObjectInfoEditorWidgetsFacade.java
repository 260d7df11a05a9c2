package com.zalvevio.api.clc.plugins.editors.structural;

import java.util.List;

/** List the {@link ClcObjectInfoEditorWidget}s for a
 * given {@link ClcObject}
 */
public interface ClcObjectInfoEditorWidgetsFacade {
	
	/** The list of widgets for the given input.
	 * 
	 * @param input input
	 * @return the widgets, empty list but never null
	 */
	public List<? extends ClcObjectInfoEditorWidget> getWidgets(ClcObjectInfoEditorContributionInput input);

}
