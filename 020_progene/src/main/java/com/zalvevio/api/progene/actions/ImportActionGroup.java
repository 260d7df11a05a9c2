package com.zalvevio.api.progene.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * The Class ImportActionGroup.
 */
public class ImportActionGroup extends ActionGroupPlugin {

    /** The Constant ID. */
    public static final String ID = "import_action_group";

    public static final String PLUGIN_GROUP = "free";

    /**
     * Menu location slots ascend in steps of five, from 5 up to 45, which leaves free values
     * between any two neighbouring slots.
     */
    public static final int STANDARD_IMPORT_LOCATION = 5;

    public static final int TRACKS_LOCATION = 10;

    public static final int NGS_LOCATION = 15;

    public static final int SAM_LOCATION = 20;

    public static final int METADATA_LOCATION = 25;

    public static final int RNA_SPIKE_IN_LOCATION = 30;

    public static final int PRIMER_LOCATION = 35;

    public static final int PLUGIN_IMPORTERS_LOCATION = 40;

    public static final int SINGLE_CELL_LOCATION = 45;

    /**
     * Instantiates a new import action group.
     */
    public ImportActionGroup() {
        super();
        // Keyboard mnemonic for this submenu.
        this.setMnemonic('I');
    }

    public String getName() {
        return "Import";
    }

    public ActionGroup getParent() {
        // This group is nested under the file import group rather than placed at the top level.
        return StaticActionGroupDefinitions.FILE_IMPORT_GROUP;
    }

    public ActionGroup.GroupType getType() {
        // Submenu type, so the entries in this group open from a single "Import" item.
        return ActionGroup.SUBMENUTYPE;
    }

    public double getVersion() {
        return 1;
    }

    public String getClassKey() {
        // The class key is the public ID constant, so other code can refer to this group by ID.
        return ID;
    }

    protected boolean isInToolBar() {
        return true;
    }

    public String getToolbarDescription() {
        return "Import";
    }

    public ClcIcon getOpenIcon() {
        String iconCategory = "actions/next_folder";
        return new DefaultClcIcon(iconCategory);
    }

    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/next_folder");
    }

	public int getPreferredMenuLocation() {
		// Returns 1, which is lower than the first slot constant (5) defined above.
		return 1;
	}
}
