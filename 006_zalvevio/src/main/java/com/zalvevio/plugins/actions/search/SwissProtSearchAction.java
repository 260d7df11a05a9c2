/*
 * Action that opens a new UniProt sequence search in the current workspace. Its mnemonic is U, and
 * its accelerator is U with the menu shortcut modifier plus Shift. The state passed to
 * setUserState is kept in a field and returned by getUserState. execute creates a named search
 * object, adds a history entry to it outside the undo history, sets its search settings from the
 * kept state, marks it clean and opens it for editing.
 */
package com.zalvevio.plugins.actions.search;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.swissprot.SwissProtSearchObject;
import com.zalvevio.api.free.actions.framework.ClcSearchAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.KeyStroke;

/**
 * Opens a new search for sequences in UniProt.
 */
public class SwissProtSearchAction  extends ClcSearchAction
{
    /**
     * Compiler generated serialization ID
     */
    private static final long serialVersionUID = -6624989015342406064L;

    public static final String PLUGIN_GROUP = "free";

    /**
     * Null until setUserState is called; execute reads it for every new search, so changes affect
     * only searches opened later.
     */
    private Serializable wizardState = null;

    @Override
    public boolean appliesTo(Class<?>[] typeList)
    {
        // Offered for any selection of types.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        putValue(MNEMONIC_KEY, KeyEvent.VK_U);
        // Shift is added to the menu shortcut modifier, so this accelerator differs from a plain
        // menu-modifier U.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, MENU_SHORTCUT_KEY_MASK  + InputEvent.SHIFT_DOWN_MASK ));
    }

    public String getName()
    {
        return "Search for Sequences in UniProt";
    }

    @Override
    public String[] getToolTipHtmlParagraphs()
    {
        return new String[]{
                "Search for sequences in UniProt from within the workbench.",
                "(Requires an internet connection)"
        };
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/search_uniprot_sequence");
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        return ActionsKeys.SWISSPROT_SEARCH;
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
        return "SwissProt";
    }

    protected void execute(ActionEvent e)
    {
        HistoryEntry entry = new HistoryEntry("UniProt search", getManager());

        SwissProtSearchObject swissProtSearchCLCObject = SwissProtSearchObject.createNamed();

        // The no-undo block keeps the added history entry from becoming an undoable edit.
        swissProtSearchCLCObject.startNoUndoBlock();
        swissProtSearchCLCObject.addHistory(entry);
        swissProtSearchCLCObject.endNoUndoBlock();

        // Settings come from the stored state through State.fromSerializable, also when that state
        // is still null.
        swissProtSearchCLCObject.setSearchSettings( State.fromSerializable(wizardState) );

        // Cleared after setup so the new search does not start out marked as having unsaved
        // changes.
        swissProtSearchCLCObject.setDirty(false);

        // Opens the new search object for editing in the current workspace.
        manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { swissProtSearchCLCObject });
    }

}
