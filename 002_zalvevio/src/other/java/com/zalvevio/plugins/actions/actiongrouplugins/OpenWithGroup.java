/*
 * Builds a "Show" submenu with one OpenWithEditorAction for each sample editor instance the editor
 * manager reports. It names no parent group and no icons; the open and close icons are returned as
 * null.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.plugins.actions.OpenWithEditorAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpenWithGroup extends ActionGroupPlugin {

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "actiongroup.openwith";
    }

    @Override
    public String getName() {
        return "Show";
    }

    @Override
    public ActionGroup getParent() {
        return null;
    }

    @Override
    public GroupType getType() {
        return ActionGroup.SUBMENUTYPE;
    }

    @Override
    public ClcIcon getOpenIcon() {
        return null;
    }

    @Override
    public ClcIcon getCloseIcon() {
        return null;
    }

    public Collection<ClcAction> getInitialActionList() {
        // Reads the editors from the manager when the list is built. An editor registered later
        // gets no entry until this method runs again.
        Collection<Editor> editors = (Collection<Editor>) (Collection) getManager().getEditorManager().getSampleEditorInstances();
        List<ClcAction> list = new ArrayList<ClcAction>();
        for (Editor editor : editors) {
            list.add(new OpenWithEditorAction(editor));
        }
        return list;
    }
}
