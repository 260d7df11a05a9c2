/*
 * Handles mouse movement over an alignment's sequence graph. Entering the graph in select mode
 * switches the editor to the platform default mouse mode. Moving the mouse reports the plotted
 * value and the 1-based sequence position under the pointer in the status bar and in a tooltip.
 * Leaving the graph resets the mouse mode and clears both. The editor must also be a
 * SequenceTypeCanvasRendererContext, because mouseMoved casts it to read the tick start.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProviderModel;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.event.MouseInputAdapter;

public class AlignmentInteractiveSequenceGraphNodeMouseInputListener extends MouseInputAdapter {

	private final AlignmentSequenceGraphNode node;
	private final SequenceTypeEditor editor;
	private final NumberFormat nf = NumberFormat.getIntegerInstance();

	public AlignmentInteractiveSequenceGraphNodeMouseInputListener(final AlignmentSequenceGraphNode node,
			final SequenceTypeEditor editor) {
		this.node = node;
		this.editor = editor;
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		if (editor.getBaseMouseMode() == MouseMode.SELECT_MODE) {
			editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
		}
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		final SequencePlotInfoProviderModel dataProvider = node.getSequencePlotInfoProvider();
		final double x = ((ClcMouseEvent) e).getDoubleX();
		int pos = node.getCurrentPositionProvider().getPosition(
				x - node.getCurrentPositionProvider().getPositionWidth(node.getScaleX()) / 2.0, node.getScaleX());
		int sp = node.getIndexer().getSequencePosition(pos);
		// Negative indexer results are decoded as -(sp + 1); for example, -5 becomes 4.
		if (sp < 0) {
			sp = -(sp + 1);
		}
		// The position is shifted by the layout's tick start, and non-negative results become
		// 1-based. With tick start 0, index 4 shows as 5; with tick start 5, index 2 gives -3,
		// which is shown unchanged.
		sp = sp - ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getTickStart();
		if (sp >= 0) {
			sp++;
		}
		final String s = dataProvider.getFormattedValue(dataProvider.getValue(node.getIndexer(), pos, 1));
		// With no value at this column, the status text and tooltip are cleared instead of showing
		// a stale message.
		if (s == null) {
			editor.getManager().getMainFrame().postInformation("");
			editor.removeToolTip(this);
			return;
		}
		final String message = dataProvider.getName() + ": " + s + " (pos " + nf.format(sp) + ")";
		editor.getManager().getMainFrame().postInformation(message);
		// The tooltip is offset 10 pixels right and down from the pointer.
		editor.setToolTip(this, e.getX() + 10.0, e.getY() + 10.0, message);
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		editor.getManager().getMainFrame().postInformation("");
		editor.setMouseMode(this, null);
		editor.removeToolTip(this);
	}
}
