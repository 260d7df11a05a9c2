/*
 * Declares the "Other NGS Reads" group under NGS Import, using key "ngs_reads_importers". It
 * shares the NGS import icon for both the open and closed states. It is the only group shown that
 * is a submenu rather than an area. Its menu position is 20.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * The other NGS reads import group folder plugin
 */
public class NGSReadsImportGroup extends ActionGroupPlugin {

    public static final String NGS_READS_IMPORTERS = "ngs_reads_importers";
    public static final String PLUGIN_GROUP = "genomics";
    /**
     * Per-platform menu positions run from 5 to 25 in steps of 5, which leaves gaps where entries
     * can be inserted without renumbering.
     */
    public static final int ELEMENT_LOCATION = 5;
    public static final int ION_TORRENT_LOCATION = 10;
    public static final int MGI_BGI_LOCATION = 15;
    public static final int SINGULAR_LOCATION = 20;
    public static final int ULTIMA_LOCATION = 25;



    public String getName() {
        return "Other NGS Reads";
    }


    public ActionGroup getParent() {
        return getManager().getActionManager().findActionGroup(NGSImportGroup.NGS_IMPORTERS);
    }


    public ActionGroup.GroupType getType() {
        // SUBMENUTYPE, where its sibling groups use AREATYPE, so its entries are grouped in a
        // submenu of their own.
        return ActionGroup.SUBMENUTYPE;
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
        return NGS_READS_IMPORTERS;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Position 20 places it after Illumina (5) and before Fasta (25).
        return NGSImportGroup.NGS_READS_GROUP_LOCATION;
    }

}
