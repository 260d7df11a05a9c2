/*
 * Declares the top-level "NGS Import" area group under the group keyed "import_action_group". Its
 * key "ngs_importers" is what the Fasta, Illumina and Other NGS Reads groups look up as their
 * parent. Unlike those groups, it overrides no icon methods.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

/**
 * The NGS Import group folder plugin
 */
public class NGSImportGroup extends ActionGroupPlugin {

    public static final String NGS_IMPORTERS = "ngs_importers";
    public static final String PLUGIN_GROUP = "genomics";
    /**
     * Child group positions are spaced 5 apart, from Illumina at 5 to Sanger at 30.
     */
    public static final int ILLUMINA_GROUP_LOCATION = 5;
    public static final int NANOPORE_GROUP_LOCATION = 10;
    public static final int PACBIO_GROUP_LOCATION = 15;
    public static final int NGS_READS_GROUP_LOCATION = 20;
    public static final int FASTA_GROUP_LOCATION = 25;
    public static final int SANGER_GROUP_LOCATION = 30;

    public String getName() {
        return "NGS Import";
    }


    public ActionGroup getParent() {
        return getManager().getActionManager().findActionGroup("import_action_group");
    }


    public ActionGroup.GroupType getType() {
        return ActionGroup.AREATYPE;
    }


    public double getVersion() {
        return 1.0;
    }


    public String getClassKey() {
        return NGS_IMPORTERS;
    }

    @Override
    public int getPreferredMenuLocation() {
        // This is the group's own position within its parent, not one of the child positions
        // above.
        return 15;
    }

}
