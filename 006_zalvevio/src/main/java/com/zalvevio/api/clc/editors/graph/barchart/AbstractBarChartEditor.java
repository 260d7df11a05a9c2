/*
 * Abstract graphics editor that draws a bar chart through one BarChartFrameNode placed on the
 * canvas, with each subclass supplying the data through getBarChartAccessor. The inner accessor
 * source and drawing environment call back into the editor on every query, so the frame node and
 * the series side panel model always read the current accessor, series colours and legend
 * positions. The series side panel listener sends colour changes to a plain repaint and legend
 * visibility changes to a rescale and redraw. Legend positions live in legendPositions, are
 * updated when a legend is dragged, and are stored in the editor state.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;
import com.zalvevio.api.clc.graphics.barchart.BarChartDrawingEnvironment;
import com.zalvevio.api.clc.graphics.barchart.BarChartFrameNode;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartConnectionLegendContainer;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartSeriesGroupLegendContainer;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartSeriesLegendContainer;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;
import com.zalvevio.api.clc.graphics.legend.EditorInteractiveLegendEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingUtilities;

public abstract class AbstractBarChartEditor extends AbstractGraphicsEditor<GraphicsEditorModel> {
	// members

	public static final ClcIcon BAR_CHART_ICON =
			new DefaultClcIcon("editors/histogram_vertical");

	/**
	 * Delegates to this editor's abstract getBarChartAccessor; initGraphicsEditorInstance replaces
	 * it with a new instance of the same class.
	 */
	protected BarChartAccessorSource barChartAccessorSource = new EditorBarChartAccessorSource();

	/**
	 * Stays null until initGraphicsEditorInstance runs, and setScales and
	 * onChangeAffectingStructure dereference it, so both need initialisation first.
	 */
	protected BarChartFrameNode frameNode;
	
	protected SeriesSidePanelModel seriesSidePanelModel;
	
	protected TextLayoutModel textLayoutModel;
	
	/**
	 * Shared state: the drawing environment reads these positions, the interactive legend
	 * environment writes them when a legend moves, and getStateInner and setStateInner persist
	 * them.
	 */
	protected final BarChartLegendPositions legendPositions = new BarChartLegendPositions();

	// init and cleanup

	@Override
	protected void initGraphicsEditorInstance(
			WorkbenchManager workbenchManager,
			ClcObject[] initObjects,
			Workspace editorWorkspace) {

		super.initGraphicsEditorInstance(workbenchManager, initObjects, editorWorkspace);

		barChartAccessorSource = new EditorBarChartAccessorSource();

		// The frame node's environment reads seriesSidePanelModel in isShowSeriesLegend and
		// getColor, so the side panel model is created before the frame node is built and redrawn.
		initSidePanels(initObjects);

		ClcCanvas c = getCanvas();
		c.setStretchMode(ClcCanvas.STRETCH_XY);

		frameNode = createFrameNode();
		frameNode.redraw();

		c.addChild(frameNode);
	}
	
	protected void initSidePanels(ClcObject[] initObjects) {
		seriesSidePanelModel = createSeriesSidePanelModel();
		
		final SeriesSidePanelModel.Listener seriesSidePanelModelListener = new EditorSeriesSidePanelModelListener();
		seriesSidePanelModel.addListener(seriesSidePanelModelListener);
		// Removing the listener on cleanup stops the side panel model from calling back into this
		// editor after it is gone.
		addCleanupHook(() -> seriesSidePanelModel.removeListener(seriesSidePanelModelListener));
	}

	// implement this in the specific editor
	protected abstract BarChartAccessor getBarChartAccessor();

	// creation helpers

	protected SeriesSidePanelModel createSeriesSidePanelModel() {
		return new SeriesSidePanelModel(barChartAccessorSource);
	}
	
	protected BarChartFrameNode createFrameNode() {
		BarChartDrawingEnvironment env = createBarChartDrawingEnvironment();
		return new BarChartFrameNode(env);
	}

	protected BarChartDrawingEnvironment createBarChartDrawingEnvironment() {
		return new EditorBarChartDrawingEnvironment();
	}

	// icon

	@Override
	public ClcIcon getMenuIcon() {
		return BAR_CHART_ICON;
	}

	// model: override with specific instances

	@Override
	protected GraphicsEditorModel createEditorModel(
			ClcObject[] initObjects) {
		return new DefaultGraphicsEditorModel(initObjects);
	}

	// implementation

	@Override
	protected void setScales(boolean onlyNew) {
		// Min and max scale are both set to the preferred value on each axis, which pins the
		// allowed range to that one value before the current scales are re-applied and the node
		// redrawn.
		DoubleDouble scales = getPreferredScales();
		double scaleX = scales.d1;
		double scaleY = scales.d2;

		frameNode.setMinScaleX(scaleX);
		frameNode.setMinScaleY(scaleY);

		frameNode.setMaxScaleX(scaleX);
		frameNode.setMaxScaleY(scaleY);

		frameNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
		frameNode.redraw();
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	// lifecycle

	@Override
	public void editorLoaded() {
		super.editorLoaded();
		// Deferred to a later event on the Swing event thread, so revalidation runs after the
		// current loading work has finished.
		SwingUtilities.invokeLater(() -> revalidate());
	}

	// I/O

	@Override
	protected State getStateInner() {
		State state = super.getStateInner();
		// Stored as a child of the state that the superclass built, so the inherited entries are
		// kept alongside it.
		this.legendPositions.saveTo(state);
		return state;
	}

	@Override
	protected void setStateInner(State state) {
		super.setStateInner(state);
		
		this.legendPositions.loadFrom(state);
	}

	// internal stuff

	private DoubleDouble getPreferredScales() {
		DoubleDouble result;

		// Each axis gets the viewport size minus 3 pixels, divided by zoom, minus the frame's
		// non-scalable size. Example: width 803, zoom 2 and non-scalable width 100 give (803 - 3)
		// / 2 - 100 = 300. The result is zero or negative when the viewport is too small, and
		// nothing here clamps it.
		double zoom = getCanvas().getZoomFactor();

		double scaleX =
				((double) getScrollPane().getViewPortWidth() - 3) / zoom
				-
				frameNode.getNonScalableWidth();

		double scaleY =
				((double) getScrollPane().getViewPortHeight() - 3) / zoom
				-
				frameNode.getNonScalableHeight();

		result = new DoubleDouble(scaleX, scaleY);

		return result;
	}
	
	/**
	 * Colour-only changes leave sizes alone, so a revalidate and repaint are enough.
	 */
	protected void onChangeAffectingContents() {
		drawContent();
	}

	/**
	 * Structural changes recompute the pinned scales and redraw the frame node before repainting.
	 */
	protected void onChangeAffectingStructure() {
		setScales(false);
		frameNode.redraw();

		drawContent();
	}

	protected void drawContent() {
		revalidate();
		repaint();
	}

	// interface stuff

	protected boolean isShowTitle() {
		return true;
	}

	@Override
	public boolean canDoMode(MouseMode mode) {
		// Only drag modes are offered, because legends are moved by dragging.
		return mode.isAnyDragMode();
	}

	private class EditorBarChartAccessorSource implements BarChartAccessorSource {

		@Override
		public BarChartAccessor getBarChartAccessor() {
			return AbstractBarChartEditor.this.getBarChartAccessor();
		}
	}
	
	/**
	 * Holds no values of its own: every answer is read from the editor's current fields at call
	 * time, so model changes show up on the next draw.
	 */
	public class EditorBarChartDrawingEnvironment implements BarChartDrawingEnvironment {

		@Override
		public BarChartAccessor getBarChartAccessor() {
			return AbstractBarChartEditor.this.getBarChartAccessor();
		}

		@Override
		public boolean isShowTitle() {
			return AbstractBarChartEditor.this.isShowTitle();
		}

		@Override
		public boolean isShowSeriesLegend() {
			return AbstractBarChartEditor.this.seriesSidePanelModel.isShowLegendSetAndEnabled();
		}

		@Override
		public Color getColor(int seriesIndex) {
			return AbstractBarChartEditor.this.seriesSidePanelModel.getColor(seriesIndex);
		}

		@Override
		public boolean isSupportMovingLegends() {
			return true;
		}

		@Override
		public InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
			// A new legend environment is built on each call, and each one writes into the
			// editor's shared legendPositions.
			return new BarChartEditorInteractiveLegendEnvironment();
		}

		@Override
		public int getSeriesLegendPosition() {
			return AbstractBarChartEditor.this.legendPositions.getSeriesLegendPosition();
		}

		@Override
		public int getGroupMarkersLegendPosition() {
			return AbstractBarChartEditor.this.legendPositions.getGroupMarkersLegendPosition();
		}

		@Override
		public int getConnectionLegendPosition() {
			return AbstractBarChartEditor.this.legendPositions.getConnectionLegendPosition();
		}

		@Override
		public Font getFont() {
			return AbstractBarChartEditor.this.textLayoutModel.getSizedFont();
		}
	}
	
	/**
	 * Maps colour changes to a contents-only repaint and legend visibility changes to a structural
	 * rescale.
	 */
	public class EditorSeriesSidePanelModelListener implements SeriesSidePanelModel.Listener {
		
		@Override
		public void onColorChanged(SeriesSidePanelModel.SeriesItem seriesItem) {
			AbstractBarChartEditor.this.onChangeAffectingContents();
		}
		
		@Override
		public void onShowLegendChanged(boolean showLegend) {
			AbstractBarChartEditor.this.onChangeAffectingStructure();
		}
	}
	
	public class BarChartEditorInteractiveLegendEnvironment extends EditorInteractiveLegendEnvironment {

		public BarChartEditorInteractiveLegendEnvironment() {
			super(AbstractBarChartEditor.this);
		}

		@Override
		protected void onLegendPositionChanged(ChildDrawingNode legendContainer, int newPosition) {
			// The superclass handling runs first. The new position is then recorded for the
			// matching legend kind, and any other container type throws
			// UnsupportedOperationException.
			super.onLegendPositionChanged(legendContainer, newPosition);
			
			if (legendContainer instanceof BarChartSeriesLegendContainer) {
				AbstractBarChartEditor.this.legendPositions.setSeriesLegendPosition(newPosition);
			} else if (legendContainer instanceof BarChartSeriesGroupLegendContainer) {
				AbstractBarChartEditor.this.legendPositions.setGroupMarkersLegendPosition(newPosition);
			} else if (legendContainer instanceof BarChartConnectionLegendContainer) {
				AbstractBarChartEditor.this.legendPositions.setConnectionLegendPosition(newPosition);
			} else {
				throw new UnsupportedOperationException("Unexpected legend container " + legendContainer);
			}
		}
	}
}
