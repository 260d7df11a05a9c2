/*
 * Declares the "Fasta Import" area group under the NGS Import group, using key
 * "fasta_importer_group". It uses the NGS import icon for both the open and closed states and sits
 * at menu position 25 among its siblings.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * The NGS fasta group folder plugin
 */
public class FastaImportGroup extends ActionGroupPlugin {

    public static final String FASTA_IMPORTER = "fasta_importer_group";
    public static final String PLUGIN_GROUP = "genomics";
    public static final int FASTA_LOCATION = 5;

    public String getName() {
        return "Fasta Import";
    }


    public ActionGroup getParent() {
        // The parent is found by NGSImportGroup's key, so that key must match
        // NGSImportGroup.getClassKey.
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
        return FASTA_IMPORTER;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Position 25 places this group after Illumina (5) and Other NGS Reads (20) among the
        // sibling groups shown.
        return NGSImportGroup.FASTA_GROUP_LOCATION;
    }

}
