/*
 * Defines a menu action that keeps the behaviour of its parent new-enzyme-list action but is shown
 * in the restriction-sites action group, with its own display name, tooltip and class key.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

public class CreateCutterListToolBoxAction extends CreateCutterListNewAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -7136734290332269012L;

    @Override
    public String getName() {
        return "Create Enzyme List";
    }

    @Override
    public String[] getToolTipHtmlParagraphs() {
        return new String[] {"Create a custom list of restriction enzymes.",
                "Enzyme lists can be used to make restriction maps via the",
                "<b>Restriction Map Analysis</b>, or via the Side Panel in the sequence views"};
    }

    @Override
    public String getClassKey() {
        return "createcutterlisttoolbox_action";
    }

    /**
     * Looks the group up by its public key through the action manager each time it is called, so
     * the inherited manager field must already be set.
     */
    public ActionGroup getGroup() {
        return manager.getActionManager().findActionGroup(PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 40;
    }
}
