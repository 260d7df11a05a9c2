/*
 * Declares a PacBio submenu group for importers in the action framework. It is nested under the
 * group found by the ngs_importers key and identified by the PACBIO_IMPORTERS key.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class PacBioImportGroup extends ActionGroupPlugin {
	public static final String PACBIO_IMPORTERS = "pacbio_importers";

	public static final String PLUGIN_GROUP = "genomics";
	public static final int PACBIO_LOCATION = 5;
	public static final int PACBIO_ONSO_LOCATION = 10;

	public String getName() {
		return "PacBio";
	}

	public ActionGroup getParent() {
		// The parent is looked up by key through the manager on every call, so it is whatever
		// group is registered under ngs_importers at that moment.
		return getManager().getActionManager().findActionGroup(
				"ngs_importers");
	}

	@Override
	public ActionGroup.GroupType getType() {
		return ActionGroup.SUBMENUTYPE;
	}

	@Override
	public ClcIcon getOpenIcon() {
		return new DefaultClcIcon("actions/color_ngs_import");
	}

	@Override
	public ClcIcon getCloseIcon() {
		return getOpenIcon();
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return PACBIO_IMPORTERS;
	}

	@Override
	public int getPreferredMenuLocation() {
		// The menu position is returned as a literal, independent of the location constants above.
		return 15;
	}

}
