/*
 * Provides the "Show" submenu, whose entries are built from the editor manager rather than
 * declared statically. It has no parent, no icons and no mnemonic of its own. Its key comes from
 * PublicActionGroupKeys.OPEN_WITH_ACTIONGROUP_KEY.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.plugins.actions.OpenWithEditorAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OpenWithGroup extends ActionGroupPlugin 
{

    //--- Handling of plugin data ----------------------------------------------------------

    public double getVersion() 
    {
        return 1.0;
    }

    @Override
    public String getClassKey() 
    {
        return PublicActionGroupKeys.OPEN_WITH_ACTIONGROUP_KEY;
    }

    public String getName() 
    {
        return "Show";
    }

    //--- Laycout --------------------------------------------------------------------------

    @Override
    public ActionGroup getParent()
    {
        // No parent group is declared here; getParent returns null.
        return null;
    }

    public ActionGroup.GroupType getType()
    {
        return ActionGroup.SUBMENUTYPE;
    }

    public ClcIcon getOpenIcon() 
    {
        // Neither icon is supplied, so both getters return null.
        return null;
    }

    public ClcIcon getCloseIcon() 
    {
        return null;
    }

    @Override
    public Collection<ClcAction> getInitialActionList() 
    {
        // A fresh list is built on each call, with one OpenWithEditorAction per sample editor
        // instance, in the collection's iteration order.
        List<ClcAction> actions = new ArrayList<ClcAction>();
        // getManager() has to be available when this method runs. If the collection is empty, the
        // method returns an empty list.
        Collection<Editor> ec = getManager().getEditorManager().getSampleEditorInstances();
        Editor e;
        OpenWithEditorAction eAction;
        Iterator<Editor> i = ec.iterator();
        while(i.hasNext())
        {
            e = i.next();
            eAction = new OpenWithEditorAction(e);
            actions.add(eAction);
        }
        return actions;
    }


}
