/*
 * Action that opens a new, empty NCBI sequence search in the current workspace. It is reachable
 * through mnemonic N and an accelerator of B with the menu shortcut modifier. Whatever state is
 * passed to setUserState is kept and handed back by getUserState. In execute that state becomes
 * the search settings of each new search object, so every new search starts from the last stored
 * state.
 */
package com.zalvevio.plugins.actions.search;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchObject;
import com.zalvevio.api.free.actions.framework.ClcSearchAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.KeyStroke;

/**
 * Opens a new search for sequences at NCBI.
 */
public class EntrezSearchAction  extends ClcSearchAction
{
    /**
     * Compiler generated serialization ID
     */
    private static final long serialVersionUID = 4683813953090091984L;

    /**
     * Holds the last value given to setUserState; it stays null until then and is passed to
     * State.fromSerializable unchanged.
     */
    private Serializable wizardState = null;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] typeList)
    {
        // Offered whatever types are selected.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(MNEMONIC_KEY, KeyEvent.VK_N);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, MENU_SHORTCUT_KEY_MASK));
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey() {
        return ActionsKeys.NCBI_SEARCH;
    }

    @Override
    public String getName()
    {
        return "Search for Sequences at NCBI";
    }

    @Override
    public String[] getToolTipHtmlParagraphs()
    {
        return new String[] {
                "Search for sequences at NCBI from within the workbench.",
                "(Requires an internet connection)"};
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/search_ncbi_sequence");
    }

    @Override
    public Serializable getUserState()
    {
        return wizardState;
    }

    public void setUserState(Serializable state) {
        this.wizardState = state;
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    @Override
    public String getToolbarDescription()
    {
        return "NCBI";
    }

    protected void execute(ActionEvent e)
    {
        HistoryEntry historyEntry = new HistoryEntry("NCBI search", getManager());

        NcbiSearchObject ncbiSearchCLCObject = NcbiSearchObject.createNamed();

        // The history entry is added inside a no-undo block, so recording it does not become an
        // undoable edit.
        ncbiSearchCLCObject.startNoUndoBlock();
        ncbiSearchCLCObject.addHistory(historyEntry);
        ncbiSearchCLCObject.endNoUndoBlock();

        // Every new search object is built from the stored wizard state at the time of the call.
        ncbiSearchCLCObject.setSearchSettings( State.fromSerializable(wizardState) );

        // Cleared after setup so the new search does not count as dirty, which also keeps it out
        // of the dirty-container check in SaveHelper.
        ncbiSearchCLCObject.setDirty(false);

        // Opens the new object for editing in the current workspace.
        manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { ncbiSearchCLCObject });
    }

    @Override
    public int getDesktopIndex()
    {
        return 40;
    }

}
