/*
 * Opens the selected stretch of a sequence as a new sequence in a split view below the current
 * editor. setContext enables the action only when there is a non-empty selection. execute extracts
 * the selection as a new sequence and shows it in a bottom split. Once the new editor exists, it
 * copies the current view state into it and offsets the ruler's tick start by the selection start.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class OpenSequenceSelectionInNewViewAction extends AbstractSequenceTypeFeatureAction
{
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -416709401791392031L;

	@Override
	public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // The action is added to the selection-open menus of sequence, cluster and sequence list
        // views.
        manager.getActionManager().
                findActionGroup("SequenceSelectionOpenActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup("SequenceClusterSelectionOpenActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup("SequenceListSelectionOpenActionGroup").addAction(this);
    }

	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo)
    {
        super.setContext(editor, sequence, featureInfo);
        Region region = sequence.getSelection().getRegion();
        // A missing region and a zero-size region are treated alike, and both disable the action.
        if (region == null || region.getSize() == 0)
        {
            putValue(Action.SHORT_DESCRIPTION, "Cannot open empty selection");
            setEnabled(false);
        }
        else
        {
            // Setting the tooltip to null removes any leftover "empty selection" text.
            putValue(Action.SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    public String getName()
    {
        return "Open Selection in New View";
    }

    public int getPreferredMenuLocation()
    {
        // Shares menu position 20 with the annotation-open action, which lives in different menu
        // groups.
        return 20;
    }

    protected void execute(ActionEvent event) throws PersistenceException
    {
        Sequence newSequence = sequence.extractSelection();
        // extractSelection may return null, and the action then does nothing.
        if(newSequence == null)
            return;

        // The start is read from the original sequence's selection and is captured as a final
        // value for the deferred task below.
        final int regStart = sequence.getSelection().getRegion().getFirstPos().getMin();
        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if(ea != null)
        {
            final Editor e = ea.doBottomSplit(new ClcObject[] {newSequence});
            // The deferred task runs on the event thread after the bottom split has built its
            // editor; only sequence editors get the state copy and the tick adjustment.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (e instanceof SequenceTypeEditor)
                    {
                        ((SequenceTypeEditor)e).setState(editor.getState());
                        SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext)(SequenceTypeEditor)e).getEditorModel();
                        // The tick start is reduced by the selection start; with a tick start of 0
                        // and a selection starting at 100, it becomes -100.
                        int ts = editorModel.getLayoutModel().getTickStart();
                        ts -= regStart;
                        editorModel.getLayoutModel().setTickStart(ts);
                    }
                }
            });
        }
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "OpenSequenceSelectionInNewViewAction";
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("editoractions/open_selection_in_new_view");
    }
}
