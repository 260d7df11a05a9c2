/*
 * Connects interactive legends to a graphics editor: entering a legend switches the editor into
 * drag mode with that legend as the mouse-mode source, and leaving clears the mode. Each legend
 * container gets a drag handler that is active only while its container is the editor's mouse-mode
 * source, and each position change triggers an editor repaint through an overridable hook.
 */
package com.zalvevio.api.clc.graphics.legend;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;
import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;
import com.zalvevio.api.clc.graphics.util.AbstractPositionMouseDragger;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;

import org.slf4j.Logger;

public class EditorInteractiveLegendEnvironment implements InteractiveLegendEnvironment {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, EditorInteractiveLegendEnvironment.class);
	
	private final GraphicsEditor editor;

	public EditorInteractiveLegendEnvironment(GraphicsEditor editor) {
		this.editor = editor;
		// Only a warning is logged when the editor cannot do drag mode; the environment is still
		// created.
		if (!editor.canDoMode(MouseMode.DRAG_MODE)) {
			LOGGER.warn("Cursor marking for moving legends will not be visible");
		}
	}

	@Override
	public void onMouseEnteredLegend(ChildDrawingNode source) {
		editor.setMouseMode(source, MouseMode.DRAG_MODE);
	}
	
	@Override
	public void onMouseExitedLegend(ChildDrawingNode source) {
		editor.setMouseMode(source, null);
	}

	@Override
	public LegendContainer.InteractiveLegendHandler createInteractiveLegendHandler(ChildDrawingNode legendContainer) {
		return new EditorInteractiveLegendHandler(editor, legendContainer);
	}

	/**
	 * Subclasses can override this to react to a move; the default only repaints and ignores the
	 * new position.
	 */
	protected void onLegendPositionChanged(ChildDrawingNode legendContainer, int newPosition) {
		editor.repaint();
	}

	private class EditorInteractiveLegendHandler extends AbstractPositionMouseDragger implements LegendContainer.InteractiveLegendHandler {

		private final ChildDrawingNode legendContainer;

		public EditorInteractiveLegendHandler(GraphicsEditor editor, ChildDrawingNode legendContainer) {
			super(editor, legendContainer);
			this.legendContainer = legendContainer;
		}

		@Override
		public void objectHighLighted(CanvasRendererContext canvasRendererContext, Object source, Object highlightedObject) {
		}

		@Override
		protected void positionChanged(MouseEvent e, int oldPosition, int newPosition) {
			onLegendPositionChanged(legendContainer, newPosition);
		}

		@Override
		protected boolean isActive(MouseEvent e) {
			return EditorInteractiveLegendEnvironment.this.editor.isMouseModeSource(legendContainer);
		}

	}
	
}
