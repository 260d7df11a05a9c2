/*
 * Declares a Sanger Import group for the action framework, placed under the group found by the
 * ngs_importers key and identified by the SANGER_IMPORTER key.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class SangerImportGroup extends ActionGroupPlugin {

    // action group keys
    public static final String SANGER_IMPORTER = "sanger_importer_group";

    // locations
    public static final String PLUGIN_GROUP = "genomics";
    public static final int SANGER_LOCATION = 5;

    public String getName() {
        return "Sanger Import";
    }

    public ActionGroup getParent() {
        // The parent is resolved by key on each call, the same lookup the PacBio group uses.
        return getManager().getActionManager().findActionGroup("ngs_importers");
    }

    @Override
    public ActionGroup.GroupType getType() {
        // Uses the area type, whereas the PacBio group uses the submenu type.
        return ActionGroup.AREATYPE;
    }

    @Override
    public ClcIcon getOpenIcon() {
        // Shares the icon resource used by the PacBio group, and uses it for both the open and the
        // closed state.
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
        return SANGER_IMPORTER;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Preferred location 30 is returned directly; SANGER_LOCATION is not read here.
        return 30;
    }
}
