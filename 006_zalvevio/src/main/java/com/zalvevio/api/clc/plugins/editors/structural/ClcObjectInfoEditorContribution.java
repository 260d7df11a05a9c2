package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/** How a class contributes to the ClcObject info editor.
 * This is the contribution basis. This contribution must implement the
 * {@link #supports(ClcObject)} and {@link #getWidgets(ClcObjectInfoEditorContributionInput)}.
 *
 * A contribution is responsible for all types it declares if it returns true.
 *
 */
public interface ClcObjectInfoEditorContribution {

	/** Returns true if the contribution supports this object.
	 * A contribution is responsible for all types it supports.
	 *
	 * @param object	The ClcObject to consider.
	 *
	 * @return True if the {@link ClcObjectInfoEditorContribution} supports this object.
	 */
	public boolean supports(ClcObject object);

	/** Returns the contributed widgets.
	 *
	 * @param input the input
	 *
	 * @return The widgets.
	 */
	public List<? extends ClcObjectInfoEditorWidget> getWidgets(ClcObjectInfoEditorContributionInput input);

}
