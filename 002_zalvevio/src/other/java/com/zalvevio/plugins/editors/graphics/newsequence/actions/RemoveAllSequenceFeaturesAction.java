/*
 * Removes every annotation (feature) from a sequence in one step and records what was removed in
 * the sequence history. The sequence comes from either setContext overload and is kept in a field
 * until execute is refused or finishes, when the field is set to null, so each run needs a fresh
 * setContext. execute asks for permission and writes the user strings of at most 20 features into
 * the history comment. It then removes all features and adds the history entry inside one
 * undo-and-event block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveAllSequenceFeaturesAction extends AbstractSequenceTypeCanvasAction implements SequenceTypeFeatureAction
{
  private static final long serialVersionUID = 9001002832769108582L;
  public static final String PLUGIN_GROUP = "free";

  /**
   * Target of the next execute; set by either setContext overload and cleared by execute.
   */
  private Sequence sequence;


  public void init(WorkbenchManager manager)
  {
    super.init(manager);
    manager.getActionManager().findActionGroup("SequenceFeatureDeleteActionGroup").addAction(this);

    manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup").addAction(this);

    // support for clusters
    manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup").addAction(this);

    // support for lists
    manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup").addAction(this);
  }

  /**
   *  Sets the context for this action
   *
   * @param editor  the editor in context
   */
  public void setContext(SequenceTypeEditor editor)
  {
    super.setContext(editor);
    // This overload casts the editor to SequenceEditor, so it suits only editors of that type; the
    // sequence is taken from the editor rather than passed in.
    this.sequence = ((SequenceEditor) editor).getSequence();
  }

  /**
   * The feature argument is not used; only the editor and the given sequence are kept.
   */
  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo feature)
  {
    super.setContext(editor);
    this.sequence = sequence;
  }

  /**
   * @return Name of action
   */
  public String getName()
  {
    return "Delete All Annotations";
  }

  /**
   * @return The version
   */
  public double getVersion()
  {
    return 1.0;
  }

  /**
   * @return The class key
   */
  public String getClassKey()
  {
    return "RemoveAllSequenceFeaturesAction";
  }

  public int getPreferredMenuLocation()
  {
    return 40;
  }

  /**
   * Asks for permission to change the features of the sequence. If granted, all the
   * features are removed and a history element is added to the sequence
   *
   * @param event ignored
   */
  protected void execute(ActionEvent event) throws PersistenceException
  {
    try
    {
      // A refused permission clears the stored sequence and returns with no change and no history.
      if(!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, this, manager.getCurrentMainFrame()))
      {
        sequence = null;
        return;
      }
    }
    catch(PersistenceException e)
    {
      throw e;
    }

    // Do a best effort to give history
    final HistoryEntry history = new HistoryEntry("Removed all annotations", this.manager);

    // Caps how many feature descriptions go into the history comment.
    final int maxFeaturesShown = 20;
    boolean others = false;
    int sz = 0;
    final List features = new ArrayList();
    boolean any = false;

    try
    {
      for(final Iterator i=sequence.getFeatureIterator(); i.hasNext();)
      {
        // The cap is checked before next() is called, so others becomes true only when a 21st
        // feature exists. For example, 25 features give 20 strings and others true, while exactly
        // 20 give 20 strings and others false.
        if(sz == maxFeaturesShown)
        {
          others = true;
          break;
        }
        final Feature f = (Feature)i.next();
        features.add(f.toUserString());
        any = true;
        sz++;
      }
    }
    catch(PersistenceException e)
    {
      throw e;
    }

    // any stays false for a sequence with no features, in which case nothing is removed and no
    // history is added.
    if(any)
    {
      // List.toString gives the bracketed, comma-separated form, for example [a, b].
      String str = features.toString();
      if(others)
      {
        str += " (... etc. Only the first " + maxFeaturesShown + " shown.)";
      }
      history.setComment("Deleted annotations: " + str);

      // Removal and the history entry sit in one block named delete all annotations.
      sequence.startUndoAndEventBlock("delete all annotations");
      sequence.removeAllFeatures();
      sequence.addHistory(history);
      sequence.endUndoAndEventBlock();
    }
    // Cleared whether or not anything was removed.
    sequence = null;
  } // end execute

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }
} // end RemoveAllSequenceFeaturesAction
