/*
 * Reports the graph value under the pointer for an alignment graph node, both in the main frame's
 * status line and as a tooltip. While the pointer is over the node, the editor leaves select mode
 * for the platform default mode. mouseExited clears the message and tooltip and hands the mouse
 * mode back with null.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.event.MouseInputAdapter;

/** MouseInputListener for a node in an alignment graph. 
 */
public class AlignmentInteractiveGraphNodeMouseInputListener extends MouseInputAdapter {

  /**
   * Formats the reported position as an integer, using the default locale's grouping.
   */
  private final NumberFormat nf = NumberFormat.getIntegerInstance();
  
  private final AlignmentGraphNode node;
  
  private final SequenceTypeEditor editor;

  /** Creates a new listener for the node. */
  public AlignmentInteractiveGraphNodeMouseInputListener(final AlignmentGraphNode node, final SequenceTypeEditor editor) {
    this.node = node;
    this.editor = editor;
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // The mouse mode is only overridden when the base mode is select.
    if (editor.getBaseMouseMode() == MouseMode.SELECT_MODE) {
      editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
    }
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    AlignmentPlotInfoProviderModel dataProvider = node.getAlignmentPlotInfoProviderModel();
    
    // Precondition: events come from the graphics framework as ClcMouseEvent, which gives the
    // double x coordinate.
    final double x = ((ClcMouseEvent) e).getDoubleX();
    // x is shifted left by half a position's width at the current scale before the lookup.
    int pos = node.getCurrentPositionProvider().getPosition(x - node.getCurrentPositionProvider().getPositionWidth(node.getScaleX()) / 2, node.getScaleX());
    // Positions outside 0 to length-1 of the multi-indexer are ignored, leaving any earlier
    // message in place.
    if (pos < 0 || node.getMultiIndexer().getLength() <= pos) return;
    String s = dataProvider.getFormattedValue(dataProvider.getValue(node.getMultiIndexer(), pos, 1));
    int mpos = pos;
    // With a main sequence, the alignment position is also converted into that sequence's
    // coordinates, and that value is the one shown.
    if (node.hasMainSequence()) {
      mpos = RegionTools.convertFromAlignmentCoordinates(pos, node.getMainIndexer());
    }
    // A null formatted value clears the status text and tooltip.
    if (s == null) {
      editor.getManager().getMainFrame().postInformation("");
      editor.removeToolTip(this);
      return;
    }
    
    // Turns the position into display numbering relative to the tick start, skipping zero.
    // Example: tick start 0 and pos 0 show 1; tick start 10 and pos 5 give -5, which stays
    // negative.
    pos -= ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getTickStart();
    if (pos >= 0) {
      pos += 1;
    }
    
    mpos -= ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getTickStart();
    if (mpos >= 0) {
      mpos += 1;
    }
    
    final StringBuilder sb = new StringBuilder();
    sb.append(dataProvider.getName());
    sb.append(": ");
    sb.append(s);
    sb.append(" (pos ");
    if (node.hasMainSequence()) {
      sb.append(nf.format(mpos));
    } else {
      sb.append(nf.format(pos));
    }
    sb.append(")");
    final String message = sb.toString();
    editor.getManager().getMainFrame().postInformation(message);
    // The tooltip is placed 10 units right of and below the pointer.
    editor.setToolTip(this, e.getX() + 10.0, e.getY() + 10.0, message);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    editor.getManager().getMainFrame().postInformation("");
    editor.removeToolTip(this);
    editor.setMouseMode(this, null);
  }

}
