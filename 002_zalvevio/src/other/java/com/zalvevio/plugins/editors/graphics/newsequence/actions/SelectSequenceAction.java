/*
 * Selects a whole sequence from its name menu. It is added to four name action groups. setContext
 * only records the sequence, and execute replaces that sequence's selection with a region built
 * from 0 and its length.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SelectSequenceAction extends AbstractSequenceTypeNameAction
{
  public static final String PLUGIN_GROUP = "free";
  private static final long serialVersionUID = 4051273543717620002L;

  public void init(WorkbenchManager manager){
    super.init(manager);
    manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
    manager.getActionManager().findActionGroup("SequenceListNameActionGroup").addAction(this);
  }

  /**
   * Sets the context for this action
   *
   * @param editor    Current Editor. Must be non-null
   * @param sequence  Sequence being edited
   */
  public void setContext(SequenceTypeEditor editor, Sequence sequence)
  {
    // The editor argument is not stored and the superclass setContext is not called; only the
    // sequence is kept.
    this.sequence = sequence;
  }

  public int getPreferredMenuLocation()
  {
    return 10;
  }

  protected void execute(ActionEvent event)
  {
    // The length is read when the action runs, so a 500-long sequence gives new Region(0, 500)
    // even if the sequence changed after setContext; the previous selection region is replaced.
    sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
  }

  public String getName()
  {
    return "Select Sequence";
  }

  public double getVersion()
  {
    return 1;
  }

  public String getClassKey()
  {
    return "SelectSequenceAction";
  }

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }
}
