/*
 * Declares the "Illumina Import" area group, using key "illumina_importer_group". The group is
 * nested under the NGS Import group and shows the NGS import icon whether open or closed. Its menu
 * position of 5 equals NGSImportGroup.ILLUMINA_GROUP_LOCATION.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * The NGS IlluminaImporter group folder plugin
 */
public class IlluminaImportGroup extends ActionGroupPlugin {

    public static final String ILLUMINA_IMPORTER = "illumina_importer_group";
    public static final String PLUGIN_GROUP = "genomics";
    public static final int ILLUMINA_LOCATION = 5;

    public String getName() {
        return "Illumina Import";
    }


    public ActionGroup getParent() {
        // The parent is found by the key "ngs_importers", which NGSImportGroup returns from
        // getClassKey.
        return getManager().getActionManager().findActionGroup(NGSImportGroup.NGS_IMPORTERS);
    }


    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }


    public ClcIcon getOpenIcon() {
        return new DefaultClcIcon("actions/color_ngs_import");
    }


    public ClcIcon getCloseIcon() {
        return getOpenIcon();
    }


    public double getVersion() {
        return 1.0;
    }


    public String getClassKey() {
        return ILLUMINA_IMPORTER;
    }

    @Override
    public int getPreferredMenuLocation() {
        // A value of 5 puts this group first among the sibling positions shown, ahead of Other NGS
        // Reads at 20 and Fasta at 25.
        return IlluminaImportGroup.ILLUMINA_LOCATION;
    }

}
