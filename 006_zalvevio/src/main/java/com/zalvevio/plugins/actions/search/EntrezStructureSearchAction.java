/*
 * Action that opens a new NCBI structure search in the current workspace, with mnemonic S and no
 * accelerator. The state given to setUserState is kept and returned by getUserState. In execute a
 * named structure search object is created and a history entry is added to it without undo. It
 * then gets its settings from the stored state, is marked clean and is opened for editing.
 */
package com.zalvevio.plugins.actions.search;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.ncbi.NcbiStructureSearchObject;
import com.zalvevio.api.free.actions.framework.ClcSearchAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

/**
 * Opens a new search for PDB structures at NCBI.
 */
public class EntrezStructureSearchAction extends ClcSearchAction
{
    /**
     * Compiler generated serialization ID
     */
    private static final long serialVersionUID = 7491390153701623194L;

    public static final String PLUGIN_GROUP = "free";

    /**
     * Last state passed to setUserState, null at first; each new search in execute is set up from
     * it.
     */
    private Serializable wizardState = null;

    @Override
    public boolean appliesTo(Class<?>[] typeList)
    {
        // Applies whatever types are selected.
        return true;
    }

    @Override
    public void init(WorkbenchManager wm)
    {
        super.init(wm);
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public String getName()
    {
        return "Search for PDB Structures at NCBI";
    }

    public String[] getToolTipHtmlParagraphs() {
        return new String[] {
                "Search for 3D structures at NCBI from within the workbench.",
                "(Requires an internet connection)"};
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/search_ncbi_pdb");
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        return ActionsKeys.NCBI_STRUCTURE_SEARCH;
    }

    public Serializable getUserState()
    {
        return wizardState;
    }

    public void setUserState(Serializable state)
    {
        this.wizardState = state;
    }

    public int getPreferredMenuLocation()
    {
        return 20;
    }

    @Override
    public String getToolbarDescription()
    {
        return "Structures at NCBI";
    }

    protected void execute(ActionEvent e)
    {
        HistoryEntry entry = new HistoryEntry("NCBI structure search", getManager());

        NcbiStructureSearchObject structSearchCLCObject = NcbiStructureSearchObject.createNamed();

        // Adding the history entry in a no-undo block keeps it out of the undo history.
        structSearchCLCObject.startNoUndoBlock();
        structSearchCLCObject.addHistory(entry);
        structSearchCLCObject.endNoUndoBlock();

        // Converts the stored state with State.fromSerializable, including when it is still null.
        structSearchCLCObject.setSearchSettings( State.fromSerializable(wizardState) );

        // Marking the object clean after setup means these steps alone do not leave it flagged as
        // needing a save.
        structSearchCLCObject.setDirty(false);

        // Opens the new search object for editing in the current workspace.
        manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { structSearchCLCObject });
    }
}
