/*
 * Builds a new enzyme list from the rows selected in a sequence cutter table and opens it in the
 * current workspace. The action keeps the table model it was given at construction. When
 * triggered, startExecution runs execute, which reads the enzyme name in the first column of each
 * selected row, looks the names up in the cutter database and drops any the database no longer
 * resolves. It then records the creation in a history entry that refers back to the source list.
 * The remaining overrides fix how the action is presented: a named menu entry with an icon, kept
 * out of the toolbar.
 */
package com.zalvevio.api.clc.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterListTableModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class CreateCutterListFromSelectionAction extends ClcAction
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, 
            "CreateCutterListFromSelectionAction");
    private static final long serialVersionUID = -4042032770515789218L;
    /**
     * Table model supplied to the constructor; execute casts it back to
     * SequenceCutterListTableModel, which holds because the constructor accepts only that type.
     */
    private RepaintableTableModel table = null;
    

    //------------------------------------------------------------------------
    public CreateCutterListFromSelectionAction(SequenceCutterListTableModel seqtab)
    //------------------------------------------------------------------------
    {
        super();
        table = seqtab;
    }
    

    //------------------------------------------------------------------------
    public void init(WorkbenchManager manager)
    //------------------------------------------------------------------------
    {
        // Registers E as the mnemonic for the menu entry before the base initialisation runs.
        putValue(MNEMONIC_KEY, KeyEvent.VK_E);
        super.init(manager);
    }
    

    //------------------------------------------------------------------------
    public void startExecution(ActionEvent e)
    //------------------------------------------------------------------------
    {
        // IOException and PersistenceException from execute are caught here and only logged with
        // an empty message; runtime exceptions still propagate to the caller.
        try
        {
            execute(e);
        }
        catch (IOException | PersistenceException ex)
        {
            LOGGER.error("", ex);
        }
    }
    

    //------------------------------------------------------------------------
    protected void execute(ActionEvent event) throws IOException,
            PersistenceException
    //------------------------------------------------------------------------
    {
        // Row indices come from the model's own selection and names are read from column 0, so an
        // empty selection gives an empty array, an empty list and an empty Enzymes parameter
        // further down.
        int[] selectedRows = ((SequenceCutterListTableModel) table)
            .getSelectedRows();
        String[] selectedEnzymes = new String[selectedRows.length];
        for (int i = 0; i < selectedEnzymes.length; i++)
        {
            selectedEnzymes[i] = (String) ( (SequenceCutterListTableModel) table)
                .getValueAt(selectedRows[i], 0);
        }

        List<SequenceCutter> newCutters;
        
        // Nulls in the looked-up array mark names the database no longer resolves; the loop below
        // removes them and sets invalidEnzymes.
        newCutters = Arrays.asList(SequenceCutterDB.getSequenceCutters(selectedEnzymes));
        
        SequenceCutterList newCutterList = new SequenceCutterList(newCutters);
        HistoryEntry entry = new HistoryEntry("New enzyme list created",
        		manager);
        
        boolean invalidEnzymes = false;
        // Walks from the end so that removing index i only shifts elements already visited; for
        // [A, null, null] it removes index 2, then index 1, leaving [A] with no entry skipped.
        for (int i = newCutterList.getCutters().size() - 1; i > -1; i--)
        {
            if (newCutterList.getCutters().get(i) == null)
            {
                newCutterList.getCutters().remove(i);
                invalidEnzymes = true;
            }
        }
        // Start a no-undo block and mark the object dirty before its name
        // and history are set
        newCutterList.startNoUndoBlock();
        newCutterList.setDirty(true);

        newCutterList.setName("New enzyme list");
        
        // The note is attached only when at least one null was removed, and the Enzymes parameter
        // then lists the surviving names only.
        if (invalidEnzymes)
            entry.setComment("Note: There were one ore more outdated/invalid enzymes (means they are no longer in the enzyme database) which have been removed from the selection.");

        // Stores the surviving names joined by toString and links the entry to the list object
        // behind the source table.
        entry.addParameterEntry("Enzymes", toString(newCutterList.getCutters()));
        entry.addReferredObject(((SequenceCutterListTableModel) table)
                .getSequenceCutterObject());      
        // The history entry is added before endNoUndoBlock, so it falls inside the same block as
        // the dirty flag and the name.
        newCutterList.addHistory(entry);
        newCutterList.endNoUndoBlock();
        // Hands the finished list to the current workspace's edit call as a one-element array; the
        // action keeps no reference to it.
        manager.getWorkspaceManager().getCurrentWorkspace()
                .edit(new ClcObject[] { newCutterList });

    }

    /**
     * Joins cutter names with a comma and a space: the loop appends every name but the last with a
     * separator, then the last one bare. So [A, B, C] gives "A, B, C", one cutter gives just its
     * name, and an empty list gives an empty string.
     */
    private String toString(List<SequenceCutter> cutter){
        StringBuffer arraystring = new StringBuffer();
        String tmp = "";
        for (int i = 0; i < cutter.size() - 1; i++){
            tmp = cutter.get(i).getName();
            arraystring.append(tmp + ", ");
        }
        if (cutter.size() > 0)
            arraystring.append(cutter.get(cutter.size() - 1).getName());
        return arraystring.toString();
    }
    
    //------------------------------------------------------------------------
    protected String getHelpPropertyKey()
    //------------------------------------------------------------------------
    {
        return "CreateCutterListAction";
    }

    //------------------------------------------------------------------------
    public boolean appliesTo(Class<?>[] typeList)
    //------------------------------------------------------------------------
    {
        // Available for any type list, since execute works only from the table selection and never
        // reads the types.
        return true;
    }

    //------------------------------------------------------------------------
    public int getPreferredMenuLocation()
    //------------------------------------------------------------------------
    {
        return 0;
    }

    //------------------------------------------------------------------------
    public boolean isInToolBar()
    //------------------------------------------------------------------------
    {
        // Shown only in the menu: isInToolBar is false and no toolbar component is supplied.
        return false;
    }

    //------------------------------------------------------------------------
    public boolean isInMenu()
    //------------------------------------------------------------------------
    {
        return true;
    }
    
    //------------------------------------------------------------------------
    public JComponent getToolbarComponent()
    //------------------------------------------------------------------------
    {
        return null;
    }

    //------------------------------------------------------------------------
    public ClcIcon createIcon()
    //------------------------------------------------------------------------
    {
        return new DefaultClcIcon("actions/newenzymelist");
    }
    
    //------------------------------------------------------------------------
    public String getName()
    //------------------------------------------------------------------------
    {
        return "Create New Enzyme List from Selection";
    }

    //------------------------------------------------------------------------
    public double getVersion()
    //------------------------------------------------------------------------
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "createcutterlistnew_action";
    }

}
