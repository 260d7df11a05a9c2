/*
 * Context-menu action that opens the current selection of a sequence as a new sequence in a view
 * split below the current one. init adds it to three selection-open action groups. setContext
 * receives the editor, sequence and feature and enables the action only when the selection region
 * is non-empty. execute extracts the selection and opens it. Then, on a later pass of the Swing
 * event thread, it copies the source editor's state into the new editor and shifts the new
 * editor's tick start by the selection start.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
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

  public void init(WorkbenchManager manager)
  {
    super.init(manager);
    manager.getActionManager().findActionGroup(
      "SequenceSelectionOpenActionGroup")
      .addAction(this);
    manager.getActionManager().findActionGroup(
      "SequenceClusterSelectionOpenActionGroup")
      .addAction(this);
    manager.getActionManager().findActionGroup(
      "SequenceListSelectionOpenActionGroup")
      .addAction(this);
  }

  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo feature)
  {
    super.setContext(editor, sequence, feature);
    Region region = sequence.getSelection().getRegion();
    // A null region and a zero-size region are handled the same way: the tooltip explains why and
    // the action is disabled.
    if(region == null || region.getSize() == 0)
    {
      putValue(Action.SHORT_DESCRIPTION,"Cannot open empty selection");
      setEnabled(false);
    }
    else
    {
      // Clears any tooltip left by an earlier empty-selection context, because values set with
      // putValue stay on the action until they are replaced.
      putValue(Action.SHORT_DESCRIPTION, null);
      setEnabled(true);
    };
  }

  @Override public String getName()
  {
    return "Open Selection in New View";
  }

  public int getPreferredMenuLocation()
  {
    return 20;
  }

  protected void execute(ActionEvent event) throws PersistenceException
  {
    // A null result from extractSelection ends the action without opening anything.
    Sequence seq = sequence.extractSelection();
    if (seq == null)
    {
      return;
    }
    final int regStart = sequence.getSelection().getRegion().getFirstPos().getMin(); // store away the start coordinate of the selection before opening the new editor
    final EditorArea area =
      getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
    // With no current editor area nothing is opened, and the extracted sequence is dropped.
    if (area != null)
    {
      final Editor e = area.doBottomSplit(new ClcObject[]{seq});
      // The state copy and the tick shift are queued on the Swing event thread, so they run after
      // events already pending from doBottomSplit; e and regStart are final so that the anonymous
      // Runnable can capture them.
      SwingUtilities.invokeLater(new Runnable(){
        public void run()
        {
          // If the split opened some other kind of editor, no state is copied and no tick is
          // shifted.
          if (e instanceof SequenceTypeEditor)
          {
            ((SequenceTypeEditor)e).setState(editor.getState()); // use the current editor's state
            // The tick start is read after setState has applied the copied state. For example, a
            // tick start of 1 and a selection starting at 100 give 1 - 100 = -99.
            final int newTickStart = ((SequenceTypeEditor)e).getLayoutModel().getTickStart() - regStart;
            ((SequenceTypeEditor)e).getLayoutModel().setTickStart(newTickStart);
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

  private static final long serialVersionUID = -416709401791392031L;

}
