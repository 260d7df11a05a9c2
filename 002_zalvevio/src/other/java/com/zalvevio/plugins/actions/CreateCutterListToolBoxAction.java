/*
 * Variant of the enzyme-list creation action that runs the same wizard. It registers under the
 * restriction sites group, looked up by key through the action manager, at slot 40, with its own
 * name, key and HTML tooltip paragraphs.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class CreateCutterListToolBoxAction extends CreateCutterListNewAction {

    public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = -7136734290332269012L;

	public String getName() {
		return "Create Enzyme List";
	}

	/**
	 * Each string is one paragraph of the tooltip; the third carries bold markup.
	 */
	public String[] getToolTipHtmlParagraphs() {
		return new String[] {"Create a custom list of restriction enzymes.", "Enzyme lists can be used to make restriction maps via the", "<b>Restriction Map Analysis</b>, or via the Side Panel in the sequence views"};
	}

	public String getClassKey() {
		return "createcutterlisttoolbox_action";
	}

	public ActionGroup getActionGroup() {
		// Uses the inherited manager field. The parent's init calls this after super.init, and the
		// group found here is the one the action joins.
		return manager.getActionManager().findActionGroup(PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY);
	}

	public int getPreferredMenuLocation() {
		return 40;
	}

}
