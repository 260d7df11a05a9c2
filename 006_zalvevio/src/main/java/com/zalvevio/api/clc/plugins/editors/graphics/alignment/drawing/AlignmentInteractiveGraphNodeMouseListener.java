/*
 * Opens a context menu for an alignment graph node when a mouse press or release is the platform's
 * popup trigger. A data provider that implements AlignmentPopupListener handles the popup itself.
 * Otherwise a menu is built from the two export actions, each first given the node's multi-indexer
 * and data provider. The event is consumed, except when the first export action is not registered.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.actions.ExportAlignmentGraphAction;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.actions.ExportAlignmentGraphToCsvAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentPopupListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

/** MouseListener for a node in an alignment graph. 
 */
public class AlignmentInteractiveGraphNodeMouseListener extends MouseInputAdapter {

  private final AlignmentGraphNode node;
  
  private final SequenceTypeEditor editor;

  /** Creates a new listener for the node. */
  public AlignmentInteractiveGraphNodeMouseListener(final AlignmentGraphNode node, final SequenceTypeEditor editor) {
    this.node = node;
    this.editor = editor;
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    // Both release and press are checked because Swing platforms differ on which one reports the
    // popup trigger.
    if (event.isPopupTrigger()) {
      popup(event);
    }
  }

  @Override
  public void mousePressed(MouseEvent event) {
    if (event.isPopupTrigger()) {
      popup(event);
    }
  }

  /** Shows the popup menu for the graph, or lets the data provider handle it. */
  private void popup(MouseEvent event) {
    AlignmentPlotInfoProviderModel dataProvider = node.getAlignmentPlotInfoProviderModel();
    MultiIndexer multiIndexer = node.getMultiIndexer();
    if (dataProvider instanceof AlignmentPopupListener) {
      ((AlignmentPopupListener) dataProvider).popup(editor, multiIndexer, event);
    } else {
      // Actions are looked up by name in the action manager; if the graph export action is
      // missing, no menu is shown and the event is left unconsumed.
      ClcAction action = editor.getManager().getActionManager().getAction("ExportAlignmentGraphAction");
      if (action == null) return;

      ((ExportAlignmentGraphAction) action).setInfo(multiIndexer, dataProvider);
      JPopupMenu menu = new ClcPopupMenu();
      menu.add(action);
      action = editor.getManager().getActionManager().getAction("ExportAlignmentGraphToCsvAction");
      ((ExportAlignmentGraphToCsvAction) action).setInfo(multiIndexer, dataProvider);
      menu.add(action);
      // The menu is shown at the event's coordinates on the component that received it.
      menu.show(event.getComponent(), event.getX(), event.getY());
    }
    // Consuming the event keeps later listeners from handling the same popup gesture.
    event.consume();
  }
}
