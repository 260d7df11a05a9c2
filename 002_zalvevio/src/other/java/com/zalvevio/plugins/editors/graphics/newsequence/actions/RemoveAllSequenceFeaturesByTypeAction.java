/*
 * Removes every annotation of one type from a sequence, taking the type from the feature the menu
 * was opened on. setContext lets the superclass fill sequence and featureInfo, then rewrites the
 * menu label to name that type. execute asks for permission and records the type, the count and up
 * to 20 feature descriptions in a history entry. It then removes the type and adds the entry
 * inside one undo-and-event block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;

public class RemoveAllSequenceFeaturesByTypeAction extends AbstractSequenceTypeFeatureAction
{
  public static final String PLUGIN_GROUP = "free";

  @Override public void init(WorkbenchManager manager)
  {
    super.init(manager);
    manager.getActionManager().findActionGroup(
      "SequenceFeatureDeleteActionGroup")
      .addAction(this);

    manager.getActionManager().findActionGroup(
      "AlignmentFeatureDeleteActionGroup")
      .addAction(this);

    manager.getActionManager().findActionGroup(
      "SequenceListFeatureDeleteActionGroup")
      .addAction(this);

    // cluster support
    manager.getActionManager().findActionGroup(
      "SequenceClusterFeatureDeleteActionGroup")
      .addAction(this);
  }

  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo feature)
  {
    super.setContext(editor, sequence, feature);
    // Setting Action.NAME replaces the shown label for this context while getName keeps the
    // generic text; feature and its feature field must be non-null. For example, type gene gives
    // Delete Annotations of Type 'gene'.
    putValue(Action.NAME, "Delete Annotations of Type '"+feature.feature.getType()+"'");
  }

  public int getPreferredMenuLocation()
  {
    return 30;
  }

  /**
   * Asks for permission to change the features of the sequence. If granted, the features
   * of the given type are removed and a history element is added to the sequence
   *
   * @param event ignored
   */
  protected void execute(ActionEvent event) throws PersistenceException
  {
    try
    {
      // A refused permission returns before anything is read or changed.
      if(!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame()))
      {
        return;
      }
    }
    catch(PersistenceException e)
    {
      throw e;
    }
    final String type = featureInfo.feature.getType();

    // Do a best effort to give history
    final HistoryEntry history = new HistoryEntry("Deleted annotations of type " + type, this.manager);
    history.addParameterEntry("Annotation type", type);

    // count is taken before removal and can be larger than the number of descriptions listed.
    int count = sequence.getFeatureCount(type);
    final Iterator fi = sequence.getFeatureIterator(type);
    final StringBuffer buffer = new StringBuffer();

    // Each description is preceded by a newline, so the list begins on a new line after the colon;
    // the loop stops after 20 items or when the iterator runs out.
    for(int i = 0; fi.hasNext() && i<20; i++)
    {
      try
      {
        buffer.append('\n');
        buffer.append(((Feature) fi.next()).toUserString());
      }
      catch(PersistenceException pe)
      {
        throw pe;
      }
    } // end for i
    try
    {
      // With a count of 25 the comment lists 20 descriptions plus this note; with 20 or fewer, no
      // note is added.
      if(count > 20)
      {
        buffer.append("\n(only the first 20 shown)");
      }
    }
    catch(PersistenceException e)
    {
      throw e;
    }
    history.setComment("Deleted " + count + " annotations: " + buffer.toString());

    // removeFeatureType and addHistory are grouped in one block named delete annotation type.
    sequence.startUndoAndEventBlock("delete annotation type");
    sequence.removeFeatureType(type);
    sequence.addHistory(history);
    sequence.endUndoAndEventBlock();
  }

  @Override public String getName()
  {
    return "Delete Annotations of This Type";
  }

  public double getVersion()
  {
    return 1.0;
  }

  public String getClassKey()
  {
    return "RemoveSequenceFeatureTypeAction";
  }
  private static final long serialVersionUID = -5086671938931995171L;

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }
}
