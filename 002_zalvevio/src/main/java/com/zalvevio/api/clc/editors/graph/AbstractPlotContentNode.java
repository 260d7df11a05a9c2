/*
 * Builds and maintains the drawing content of a plot: after an invalidation, the next validation
 * calls redraw, which rebuilds one series node per data series through the abstract getPlot, an
 * optional overlay and, when enabled, a legend, then aligns each series node with the frame node's
 * first two axes. The legend container holds one editable text and one marker node per series,
 * stacks them downward from its origin, and can be dragged among fixed anchor positions whose
 * index is stored in the plot side panel model. Editing a legend text renames the series inside an
 * undo block with a history entry, and series name listeners push names back into the texts.
 * cleanup releases the axes, the series nodes and the frame node and nulls plot and the series
 * array, which redraw relies on.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesNameListener;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.components.EditableTextNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.event.MouseInputAdapter;

/**
 * A RootDrawingNode that contains graphical components that compose a graph.
 */
public abstract class AbstractPlotContentNode extends RootDrawingNode {
	// Parent editor
	private AbstractPlotEditor editor;

	private Plot plot;
	private DefaultMultiSeriesSidePanelModel dataSeriesModels;
	private LegendContainer legendContainer;
	/**
	 * Sized once from the series count at construction, while redraw indexes it by the current
	 * count, so it assumes that count stays the same.
	 */
	private ChildDrawingNode[] dataSeriesContainer;

	private ChildDrawingNode plotOverlay;
	private AbstractPlotFrameNode frameNode;

	/**
	 * Set by cleanup and read by the name listeners added in addLegends, so they stop updating
	 * legend text once this node has been released.
	 */
	private boolean cleanedUp = false;
	protected AxisNode[] axes;
	/**
	 * Set by every invalidateShapes call and cleared by validateShapes, so several invalidations
	 * before one validation cause a single rebuild.
	 */
	private boolean invalidated = false;

	public AbstractPlotContentNode(AbstractPlotEditor editor,
			AbstractPlotEditor.SidePanelModels models, Plot plot, ClcCanvas canvas,
			AbstractPlotFrameNode frameNode) {
		this.editor = editor;
		this.dataSeriesModels = models.dataSeriesSidePanelModels;
		this.plot = plot;
		this.frameNode = frameNode;
		axes = frameNode.getAxes();
		dataSeriesContainer = new ChildDrawingNode[plot.getSeriesCount()];
	}

	@Override public void cleanup() {
		super.cleanup();
		for (int i = 0; i < axes.length; i++) {
			axes[i].cleanup();
		}
		plot = null;
		legendContainer = null;
		if (dataSeriesContainer != null) {
			for (int i = 0; i < dataSeriesContainer.length; i++) {
				ChildDrawingNode n = dataSeriesContainer[i];
				if (n != null) {
					n.cleanup();
				}
			}
		}
		axes = null;
		dataSeriesModels = null;
		dataSeriesContainer = null;
		frameNode.cleanup();
		cleanedUp = true;
	}

	/**
	 * Accepts every point, so the whole area counts as inside this root node.
	 */
	@Override public boolean isInside(double x, double y) {
		return true;
	}

	@Override protected void invalidateShapes(boolean invalidateParents, boolean updateMargins) {
		super.invalidateShapes(invalidateParents, updateMargins);
		invalidated = true;
	}

	@Override protected void validateShapes() {
		// The rebuild runs before super.validateShapes so the newly added children are validated
		// in the same pass.
		if (invalidated) {
			redraw();
			invalidated = false;
		}
		super.validateShapes();
	}

	public final void redraw() {
		DefaultPlotSidePanelModel dpspm = editor.getSidePanelModels().plotSidePanelModel;
		int legendPosition = dpspm.getLegendPosition();
		boolean showLegend = dpspm.isShowLegend();
		// A legend is built and moved to the saved position only the first time it is shown;
		// hiding it drops the container, so the next show builds a fresh one.
		if (legendContainer == null && showLegend) {
			addLegends();
			legendContainer.setPosition(legendPosition);
		} else if (!showLegend && legendContainer != null) {
			legendContainer.removeAllChildren();
			legendContainer = null;
		}
		// Axes are read from the frame node again on each redraw rather than kept from
		// construction.
		axes = frameNode.getAxes();

		// Each old series node is removed and cleaned up before its replacement from getPlot is
		// added.
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			if (dataSeriesContainer[i] != null) {
				removeChild(dataSeriesContainer[i]);
				dataSeriesContainer[i].cleanup();
			}
			dataSeriesContainer[i] = getPlot(i);
			addChild(dataSeriesContainer[i]);
		}

		// The overlay is rebuilt after the series nodes so getOverlay receives the new ones; it is
		// added after them in child order.
		if (plotOverlay != null) {
			removeChild(plotOverlay);
		}
		plotOverlay = getOverlay(dataSeriesContainer);
		if (plotOverlay != null)
			addChild(plotOverlay);

		// drawContent casts each series node to GraphContentInterface, so getPlot must return
		// nodes implementing it.
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			drawContent(i);
			if (showLegend)
				redrawLegendChildDrawingNode(i, (legendContainer.getLegendDrawingNode(i)));
		}
		if (showLegend) {
			drawLegend();
		}
		setSize();

	}

	// Returns a DrawingNode to display the data in the series.
	protected abstract ChildDrawingNode getPlot(int index);

	protected ChildDrawingNode getOverlay(ChildDrawingNode[] content) {
		return null;
	}

	protected ChildDrawingNode getLegendChildDrawingNode(int index) {
		return null;
	}

	protected void redrawLegendChildDrawingNode(int index, ChildDrawingNode node) {
	}

	/**
	 * The vertical origin is flipped as one minus the y axis zero tick position: a position of
	 * 0.25 becomes 0.75, while x is used as is.
	 */
	private void drawContent(int i) {
		GraphContentInterface gci = (GraphContentInterface) dataSeriesContainer[i];
		gci.setOrigin(axes[0].getZeroTickPosition(), 1 - axes[1].getZeroTickPosition());
		gci.setAxes(axes[0], axes[1]);
		gci.redraw();
	}

	public void addLegends() {
		legendContainer = new LegendContainer(plot.getSeriesCount());
		addChild(legendContainer);
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			final DataSeries ds = plot.getSeries(i);
			final int index = i;
			// One editable text per series, starting with the series name.
			final EditableTextNode legendText = new EditableTextNode(ds.getName(), 100, 0, editor.getScrollPane(),
					editor.getTextLayoutModel()) {

				// The old name is read for the history entry before setDataSeriesName changes it;
				// fireNameChanged then reaches the listener below, which refreshes this text and
				// relays out the legend.
				@Override public void handleUpdate() {
					super.handleUpdate();
					plot.startUndoAndEventBlock("change dataseriesname");
					HistoryEntry history = new HistoryEntry("Changed dataseriesname",
							editor.getManager());
					history.addParameterEntry("From:", ds.getName());
					history.addParameterEntry("To:", getText());
					plot.addHistory(history);
					plot.setDataSeriesName(index, getText());
					ds.fireNameChanged();
					plot.endUndoAndEventBlock();
				}
			};
			legendText.setEditor(editor);
			ds.addNameListener(new DataSeriesNameListener() {

				@Override public void nameChanged(DataSeries source) {
					if (!cleanedUp) {
						legendText.setText(source.getName());
						legendContainer.layout();
					}
				}
			});
			// Legend texts are editable only in an interactive editor.
			if (editor.isInteractive()) {
				legendText.setActive(true);
			} else {
				legendText.setActive(false);
			}
			legendContainer.addLegendText(legendText, i);
			// A subclass marker node, if any, replaces the empty placeholder the container made
			// for this index.
			ChildDrawingNode legendChildDrawingNode = getLegendChildDrawingNode(i);
			if (legendChildDrawingNode != null)
				legendContainer.addLegendDrawingNode(legendChildDrawingNode, i);
		}

		// Layout runs once after all texts are added, because each text's offset depends on the
		// heights of those before it.
		legendContainer.layout();
	}

	private void drawLegend() {
		legendContainer.addChild(new ChildDrawingNode() {

			// Nothing is painted when maxY is below 20; otherwise each series' dot type is drawn
			// in its color at x 20 and at the vertical offset of that series' marker node, with
			// the transform restored after each one.
			@Override protected DrawingResult internalDraw(Graphics2D g, boolean quality, DrawingLayer layer, double minY, double maxY, double startX, double endX) {
				if (maxY < 20)
					return DrawingResult.NORMAL;
				AffineTransform af = g.getTransform();
				for (int i = 0; i < plot.getSeriesCount(); i++) {
					g.setColor(dataSeriesModels.getModel(i).getDotColor());
					g.translate(20, legendContainer.getLegendDrawingNode(i).getOffsetY());
					dataSeriesModels.getModel(i).getDotType().draw(g);
					g.setTransform(af);
				}
				return DrawingResult.NORMAL;
			}
		});
	}

	/**
	 * The content extent is the scaled size plus the frame borders on the right and bottom; it
	 * does nothing while frameNode is null.
	 */
	@Override protected void setSize() {
		if (frameNode != null) {
			setSize(frameNode.getBorderLeft(), scaleX + frameNode.getBorderRight(), frameNode.getBorderTop(), scaleY + frameNode.getBorderBottom());
		}
	}

	public void setFontName(String font) {
		editor.getTextLayoutModel().setFontName(font);
	}

	/**
	 * Legend rows extend upward into negative y from the container origin: texts start at x 40 and
	 * markers sit at x 0.
	 */
	private class LegendContainer extends ChildDrawingNode {
		private EditableTextNode[] legendTexts;
		private ChildDrawingNode[] legendDrawingNode;
		private double width;
		private double height = 0;
		/**
		 * Indices 0 to 7 are anchors around the legend and 8 to 10 are the restricted ones; the
		 * dragger reports the chosen index.
		 */
		private ScalablePosition[] positions = new ScalablePosition[11];
		private PositionMouseDragger pmd;
		private PlotAdapter legendListener;

		public LegendContainer(int seriesCount) {
			legendTexts = new EditableTextNode[seriesCount];
			legendDrawingNode = new ChildDrawingNode[seriesCount];
			// Placeholders keep getLegendDrawingNode from returning null when a subclass supplies
			// no marker node.
			for (int i = 0; i < legendDrawingNode.length; i++) {
				legendDrawingNode[i] = new ChildDrawingNode() {
				};
			}

			if (editor.isInteractive()) {
				addMouseInputListener(new MouseInputAdapter() {

					@Override public void mouseEntered(MouseEvent e) {
						// Hovering makes this container the source of drag mode; isActive below
						// checks that, so the dragger acts only after the pointer has entered the
						// legend.
						editor.setMouseMode(LegendContainer.this, MouseMode.DRAG_MODE);
					}

					@Override public void mouseExited(MouseEvent e) {
						editor.setMouseMode(LegendContainer.this, null);
					}
				});
				legendListener = new PlotAdapter() {

					@Override public void legendChanged(int index, String newName) {
						legendTexts[index].setText(newName);
					}
				};
				plot.addPlotListener(legendListener);
			}
			pmd = new PositionMouseDragger(editor, this) {
				// Empty 

				@Override public void objectHighLighted(GraphicsEditor editor, Object oldHighLighObject, Object newHighLighObject) {
				}

				@Override protected void positionChanged(MouseEvent e, int oldPos, int newPos) {
					editor.repaint();
					// The new anchor index is saved in the side panel model, which redraw reads
					// when a legend is created.
					editor.getSidePanelModels().plotSidePanelModel.setLegendPosition(newPos);
				}

				@Override protected boolean isActive(MouseEvent e) {
					return editor.isMouseModeSource(LegendContainer.this);
				}
			};
			addMouseInputListener(pmd);
		}

		/**
		 * Anchors use w = 0, e = -width - 5, s = -5 and n = s + height, with c and m as midpoints;
		 * a width of 140 and a height of 50 give e = -145, c = -72.5, n = 45 and m = 20. Positions
		 * 0 to 7 run from (w, n) through (c, n), (e, n), (e, m), (e, s), (c, s), (w, s) to (w, m),
		 * each paired with fractions of 0, 0.5 or 1.
		 */
		private void updatePositionMouseDragger() {
			double w = 0.0;
			double e = -getWidth() - 5;
			double c = (w + e) / 2;
			double s = -5;
			double n = s + getHeight();
			double m = (n + s) / 2;

			positions[0] = new ScalablePosition(w, n, 0, 0);
			positions[1] = new ScalablePosition(c, n, 0.5, 0);
			positions[2] = new ScalablePosition(e, n, 1, 0);
			positions[3] = new ScalablePosition(e, m, 1, 0.5);
			positions[4] = new ScalablePosition(e, s, 1, 1);
			positions[5] = new ScalablePosition(c, s, 0.5, 1);
			positions[6] = new ScalablePosition(w, s, 0, 1);
			positions[7] = new ScalablePosition(w, m, 0, 0.5);
			// Restricted positions
			positions[8] = new ScalablePosition(w, n, 1, 0);
			positions[9] = new ScalablePosition(w, m, 1, 0.5);
			positions[10] = new ScalablePosition(w, s, 1, 1);
			pmd.setPositions(positions);
			// With no position chosen yet (-1), the dragger defaults to index 10.
			if (pmd.getPosition() == -1)
				pmd.setPosition(10);
		}

		public void addLegendText(EditableTextNode node, int index) {
			legendTexts[index] = node;
			addChild(node);
			// Width keeps the widest text plus 40 for the marker column; height is recomputed from
			// zero by layout, but width is not.
			width = Math.max(width, node.getWidth() + 40);
			height += node.getHeight() + 5;
		}

		private void layout() {
			// For two texts of height 12, the first gets its text at y -12 and its marker at -6;
			// the second, at offset 17, gets -29 and -23, for a total height of 34.
			double offset = height = 0;
			for (int i = 0; i < legendTexts.length; i++) {
				EditableTextNode node = legendTexts[i];
				double startX = 40;
				double startY = -offset - node.getHeight();
				node.setOffset(startX, startY);
				legendDrawingNode[i].setOffset(0, (double) (-offset - node.getHeight() / 2.0));
				offset += node.getHeight() + 5;
				height += node.getHeight() + 5;
			}
			updatePositionMouseDragger();
		}

		public void addLegendDrawingNode(ChildDrawingNode node, int index) {
			if (node == null)
				throw new NullPointerException();
			legendDrawingNode[index] = node;
			addChild(node);
		}

		public ChildDrawingNode getLegendDrawingNode(int i) {
			return legendDrawingNode[i];
		}

		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		@Override protected boolean isInside(double x, double y) {
			// The hit area is the text box from x 2.5 to 2.5 + width and from y -2.5 - height to
			// 2.5.
			return (-2.5 - height < y && y < 2.5 && 2.5 < x && x < 2.5 + width);
		}

		public void setPosition(int position) {
			// A position of -1 is ignored, so the dragger keeps its current anchor.
			if (position != -1)
				pmd.setPosition(position);

		}
	}
}
