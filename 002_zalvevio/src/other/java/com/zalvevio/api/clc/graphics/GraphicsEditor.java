/*
 * Combines the editor, drawing-context, printing and SVG-output contracts into one type. It adds
 * access to the editor's state, canvas, scroll pane, canvas listener and page limits for a given
 * zoom.
 */
package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.free.editors.framework.Editor;

/**
 * Interface for an editor using graphics as presentation layer
 */
public interface GraphicsEditor extends Editor, DrawingContext,
                                        ClcPrintable, OutputSizeableSvgProducer {
	State getState();
	void setState(State state);

	ClcCanvas getCanvas();
	ClcScrollPane getScrollPane();
	
	/**
	 * Restates isPdf from DrawingContext with the same signature.
	 */
	@Override boolean isPdf();
	
	CanvasListener getCanvasListener();
	
	double[] getPageLimitsX(double zoom, int x);

	double[] getPageLimitsY(double zoom, int x);
	
	void repaint();
	
	/**
	 * Announce that the size has changed
	 */
	@Override
	void revalidate();
	
}
