/*
 * Deletes the single annotation (feature) the menu was opened on, after asking for permission to
 * change the sequence's features. It is registered in four feature-edit action groups, and the
 * inherited setContext fills sequence and featureInfo. Before removal, execute copies the
 * feature's name, type, region and each of its key/value annotations into a history entry. It then
 * removes the feature and adds the entry in one undo-and-event block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class RemoveSequenceFeatureAction extends AbstractSequenceTypeFeatureAction
{
  private static final long serialVersionUID = 3611527880699775817L;
  public static final String PLUGIN_GROUP = "free";

  public void init(WorkbenchManager manager)
  {
    super.init(manager);
    manager.getActionManager().findActionGroup(
      "SequenceFeatureEditActionGroup")
      .addAction(this);
    manager.getActionManager().findActionGroup(
      "SequenceListFeatureEditActionGroup")
      .addAction(this);
    manager.getActionManager().findActionGroup(
      "SequenceClusterFeatureEditActionGroup")
      .addAction(this);
    manager.getActionManager().findActionGroup(
      "AlignmentFeatureEditActionGroup")
      .addAction(this);
  }

  public int getPreferredMenuLocation()
  {
    return 20;
  }

  protected void execute(ActionEvent event) throws PersistenceException
  {
    try
    {
      // A refused permission leaves the sequence untouched and records no history.
      if(!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame()))
      {
        return;
      }
    }
    catch(PersistenceException e)
    {
      throw e;
    }
    final Feature feature = featureInfo.feature;
    // The entry is filled while the feature is still on the sequence, before removeFeature runs.
    final HistoryEntry history = new HistoryEntry("Deleted annotation", this.manager);
    history.addParameterEntry("Annotation name", feature.getName());
    history.addParameterEntry("Annotation type", feature.getType());
    history.addParameterEntry("Annotation region", feature.getRegion().toUserString());

    // Each key and value is turned into text with toString, so a null key or value throws here,
    // before anything is removed.
    for(Iterator i=feature.getAnnotationIterator();i.hasNext();)
    {
      final ClcKeyValue annotation = (ClcKeyValue)i.next();
      history.addParameterEntry(annotation.getKey().toString(), annotation.getValue().toString());
    }

    // removeFeature and addHistory share one block named remove annotation.
    sequence.startUndoAndEventBlock("remove annotation");
    sequence.removeFeature(feature);
    sequence.addHistory(history);
    sequence.endUndoAndEventBlock();
  }

  public String getName()
  {
    return "Delete Annotation";
  }

  public double getVersion()
  {
    return 1.0;
  }

  public String getClassKey()
  {
    return "RemoveSequenceFeatureAction";
  }

  public ClcIcon createIcon()
  {
    return new DefaultClcIcon("editoractions/delete_annotation");
  }
}
