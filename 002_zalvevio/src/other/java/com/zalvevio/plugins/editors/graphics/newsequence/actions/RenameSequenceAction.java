/*
 * Menu action that renames a sequence through a dialog and records the rename in the sequence
 * history. It is added to five name action groups. The editor and sequence reach it through
 * setNameContext, which setContext forwards to, and execute uses the inherited sequence and
 * manager fields. In BLAST editors it is enabled only for the cluster's main sequence.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.actions.RenameTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;

import java.awt.event.ActionEvent;

public class RenameSequenceAction extends AbstractSequenceNameAction implements SequenceTypeNameAction
{
  public static final String PLUGIN_GROUP = "free";
  private static final long serialVersionUID = -3027146016421493239L;

  public void init(WorkbenchManager manager){
    super.init(manager);
    manager.getActionManager().findActionGroup("SequenceNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("SequenceListNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("AlignmentNameActionGroup").addAction(this);
  }

  /**
   * Called with each new context; the enabled state stays on the action between calls, so both
   * branches set it.
   */
  @Override
  public void setNameContext(NameEditor editor, Sequence sequence)
  {
    super.setNameContext(editor, sequence);
    // in a BLAST editor only the main sequence can be renamed
    if (editor instanceof FreeBlastEditor)
    {
      FreeSequenceClusterEditor e = (FreeSequenceClusterEditor) editor;
      // Enabled only when the clicked sequence is the same object as the cluster's main sequence;
      // the editor is cast to FreeSequenceClusterEditor to reach the cluster.
      this.setEnabled(e.getCluster().getMainSequence() == sequence);
    }else this.setEnabled(true);
  }

  /**
   * Sets the context for this action
   *
   *
   * @param editor    Current Editor. Must be non-null
   * @param sequence  Sequence being edited
   */
  public void setContext(SequenceTypeEditor editor, Sequence sequence)
  {
    // SequenceTypeEditor contexts go through setNameContext, so the same BLAST check applies to
    // them.
    setNameContext(editor, sequence);
  }

  protected void execute(ActionEvent event)
  {
    // RenameTools.rename gets a fresh history entry, the current main frame and the title text
    // Rename sequence.
    RenameTools.rename(sequence,
      new HistoryEntry("Renamed sequence", manager),
      this.manager.getCurrentMainFrame(),
      "Rename sequence");
  } // end execute

  public int getPreferredMenuLocation()
  {
    return 4;
  }

  /**
   * Reports that execute opens a dialog.
   */
  public boolean invokesDialog()
  {
    return true;
  }

  public String getName()
  {
    return "Rename Sequence";
  }

  public double getVersion()
  {
    return 1.0;
  }

  public String getClassKey()
  {
    return "RenameSequenceAction";
  }

  protected String getSequenceListKey()
  {
    return "RenameSequenceInSequenceListEditor";
  }

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }
}
