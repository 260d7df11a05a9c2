package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.EditorArea;

import java.awt.event.ActionEvent;

/**
 * An action to open and display a single ClcObject that is contained in some other ClcObject.
 */
public final class OpenContainedObjectAction extends AbstractOpenObjectAction
{
    private static final long serialVersionUID = -185116367913246580L;

    /**
     * Creates an OpenObject-action for a sequence
     *
     * @param sequence the sequence to open
     */
    public OpenContainedObjectAction(Sequence sequence)
    {
        super(sequence, "Sequence");
    }

    /**
     * Create an OpenObject-action for a ClcObject.
     * @param object the object to open
     * @param objectType a String describing the type of the object.
     */
    public OpenContainedObjectAction(ClcObject object, String objectType)
    {
        super(object, objectType);
    }

    public String getName()
    {
        // For example "Open This Sequence" for the sequence constructor.
        return "Open This " + objectType;
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey() { return "OpenContainedObjectAction"; }

    protected void execute(ActionEvent evt)
    {
        // Opens the object itself, not a copy, in a bottom split. Nothing happens when there is no
        // current editor area.
        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if (ea != null)
        {
            ClcObject[] os = new ClcObject[1];
            os[0] = object;
            ea.doBottomSplit(os);
        }
    }

}
