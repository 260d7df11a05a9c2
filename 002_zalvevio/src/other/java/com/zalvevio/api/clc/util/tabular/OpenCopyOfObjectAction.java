package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.EditorArea;

import java.awt.event.ActionEvent;

/**
 * An action to open and display a copy of a single ClcObject
 */
public final class OpenCopyOfObjectAction extends AbstractOpenObjectAction
{
    private static final long serialVersionUID = 826214588952951614L;

    /**
     * Creates an OpenCopyOfObject-action for a sequence
     *
     * @param sequence the sequence to open
     */
    public OpenCopyOfObjectAction(Sequence sequence)
    {
        super(sequence, "Sequence");
    }

    /**
     * Create an OpenObject-action for a ClcObject.
     * @param objectType what kind of object it is. E.g. Sequence, Workflow, etc.
     * @param object the object to open
     */
    public OpenCopyOfObjectAction(String objectType, ClcObject object)
    {
        super(object, objectType);
    }

    public String getName()
    {
        // For example "Open Copy of This Sequence".
        return "Open Copy of This " + objectType;
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey() { return "OpenCopyOfObjectAction"; }

    @Override
    public int getPreferredMenuLocation()
    {
        return 99;
    }	

    protected void execute(ActionEvent evt) throws PersistenceException
    {
        // The rename and the history entry happen between the no-undo block calls, so start and
        // end must stay paired. A name "X" becomes "Copy of X".
        ClcObject clone = object.createObject();
        clone.startNoUndoBlock();
        clone.setName("Copy of " + clone.getName());
        clone.addHistory(new HistoryEntry("Created as copy of " + object.getName(), getManager()));
        clone.endNoUndoBlock();
        ClcObject[] os = new ClcObject[1];
        os[0] = clone;
        // The copy is made before this check, so with no current editor area it is created and
        // then dropped.
        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if (ea != null)
        {
            ea.doBottomSplit(os);
        }
    }

}
