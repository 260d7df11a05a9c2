/*
 * Opens a new NCBI sequence search in the editor of the current workspace. The last search
 * settings are held in userState, exposed through getUserState and setUserState, and execute turns
 * them into the new search object's settings. init adds keyboard access: the N mnemonic, and B
 * combined with the platform's menu shortcut modifier. The action also supplies tooltip
 * paragraphs, a short toolbar label and 48-pixel desktop icons derived from the application icon.
 */
package com.zalvevio.plugins.actions.search;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchObject;
import com.zalvevio.api.free.actions.framework.ClcSearchAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action for creating a new NCBI search.
 *
 */
public class EntrezSearchAction extends ClcSearchAction {

    private static final long serialVersionUID = 4683813953090091984L;
    /**
     * Null until setUserState is called; execute passes whatever it holds to
     * State.fromSerializable.
     */
    private Serializable userState = null;
    public static final String PLUGIN_GROUP = "free";

    public boolean appliesTo(Class<?>[] selectedClasses) {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
        // getMenuShortcutKeyMask yields Ctrl on most platforms and Command on macOS, so the B
        // shortcut follows each platform's convention.
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public double getVersion() {
        return 1;
    }

    public String getClassKey() {
        return ActionsKeys.NCBI_SEARCH;
    }

    public String getName() {
        return "Search for Sequences at NCBI";
    }

    public String[] getToolTipHtmlParagraphs() {
        return new String[]{"Search for sequences at NCBI from within the workbench.", "(Requires an internet connection)"};
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/search_ncbi_sequence");
    }

    public Serializable getUserState() {
        return userState;
    }

    public void setUserState(Serializable userState) {
        this.userState = userState;
    }


    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    public String getToolbarDescription() {
        return "NCBI";
    }

    protected void execute(ActionEvent e) {
        // The history entry records on the new object that it came from an NCBI search.
        HistoryEntry entry = new HistoryEntry("NCBI search", getManager());
        NcbiSearchObject object = NcbiSearchObject.createNamed();

        /*
         * Record the search in the object's history outside the undo stack
         */
        object.startNoUndoBlock();
        // The entry is added between the block markers, so adding it is not recorded as an
        // undoable edit.
        object.addHistory(entry);
        object.endNoUndoBlock();

        object.setSearchSettings(State.fromSerializable(userState));
        // The dirty flag is cleared last so that none of the setup steps above leave the new
        // object marked as modified.
        object.setDirty(false);
        // The object is opened for editing in whichever workspace is current when the action runs.
        manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{object});
    }

    public Icon getHotDesktopIcon() {
        // Both desktop icons come from the same application icon at size 48 and differ only in the
        // HOT or NORMAL variant.
        return getApplicationIcon().deriveIconVariant(ClcIconSize.size48, ClcIconType.HOT);
    }

    public Icon getNormalDesktopIcon() {
        return getApplicationIcon().deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL);
    }

    public int getDesktopIndex() {
        return 40;
    }
}
