/*
 * Adds an alignment name-menu action that sorts the sequences by the names the editor is currently
 * showing. execute checks the rearrange permission, builds a mapper from each sequence to its
 * formatted name without HTML, and passes it to AlignmentTools.sortSequencesByName. The sort and a
 * history entry are wrapped in one undo block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SortAlignmentSequencesByNameAction
    extends AbstractSequenceTypeNameAction {

  private static final long serialVersionUID = -3435733976217514862L;

  public final static String PLUGIN_GROUP = "free";

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentNameActionGroup")
        .addAction(this);
  }

  /**
   *
   * @return The name of this action
   */

  @Override
  public String getName() {
    return "Sort Sequences Alphabetically";
  }

  /**
   *
   * @return The version of this action
   */
  @Override
  public double getVersion() {
    return 1;
  }

  /**
   *
   * @return The key identifying this action
   */
  @Override
  public String getClassKey() {
    return "SortAlignmentSequencesByNameAction";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 40;
  }

  @Override
  protected void execute(ActionEvent e) {
    Alignment alignment = ((AlignmentEditor) editor).getAlignment();
    if (!PermissionToolsUi.seekPermission(alignment,
        Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment,
        manager.getCurrentMainFrame())) {
      return;
    }
    // The mapper gives the sort key, so the order follows the label format selected in the editor
    // and not a fixed name field.
    Mapper<Sequence, String> mapper = new Mapper<Sequence, String>() {
      // The formatter is read once when the mapper is created, so every sequence in a sort uses
      // the same format.
      final SequenceNameFormatter formatter = editor.getLayoutModel()
          .getSelectedFormatter();

      public String getMappingOf(Sequence inObject) {
        return formatter.getNameNoHtml(inObject);
      }
    };
    // Sorting and the history entry share one undo block, and the entry is added even when the
    // order does not change.
    alignment.startUndoAndEventBlock("sort by name");
    AlignmentTools.sortSequencesByName(alignment, mapper);
    alignment.addHistory(new HistoryEntry("Sorted sequences by name", manager));
    alignment.endUndoAndEventBlock();
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }
}
