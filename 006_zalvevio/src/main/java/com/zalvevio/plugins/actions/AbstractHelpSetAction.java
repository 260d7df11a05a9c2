/*
 * Base for help menu actions that each open a help set. Subclasses supply the help set file name
 * and the mnemonic. During init the class fetches a HelpBroker for that file under the action's
 * name, sets the mnemonic and joins the help group. execute then displays help from that broker.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.help.HelpBroker;
import javax.swing.JComponent;

public abstract class AbstractHelpSetAction extends ClcAction {
    private static final long serialVersionUID = -2700457265550856448L;
    /**
     * Null until init calls initHelp; execute passes it on without checking.
     */
    private HelpBroker helpBroker;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    protected abstract String getHelpSetFileName();

    protected abstract int getKeyMnemonic();

    private void initHelp() {
        // The subclass's getHelpSetFileName and getName are called from init, so they must not
        // rely on state that is set later.
        helpBroker = HelpFetcher.fetchHelpBroker(getHelpSetFileName(), getName());
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        initHelp();
        // The mnemonic comes from the subclass and is stored under MNEMONIC_KEY in the action's
        // value map.
        putValue(MNEMONIC_KEY, getKeyMnemonic());
        StaticActionGroupDefinitions.HELP_HELP.addAction(this);
    }

    @Override
    protected void execute(ActionEvent e) {

        HelpFetcher.displayHelpFromSource(helpBroker);
    }

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public JComponent getToolbarComponent() {
        return null;
    }

}
