/*
 * Holds one child node per data series from a plot accessor, plus an optional overlay and a
 * legend, and places them using the axes of a frame node. redraw rebuilds the legend to match the
 * plot settings and replaces every series node with a fresh one from getPlot. It then refreshes
 * the overlay from getOverlay, passes each series node its origin and first two axes, and sizes
 * itself from the frame's borders. invalidateShapes marks the node dirty, so the next
 * validateShapes runs redraw first. cleanup releases the axes, the series nodes and the frame node
 * once, and after it the series name listeners no longer update the legend.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesNameListener;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithIsInteractive;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithPlotMutationContext;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;
import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract subclass of RootDrawingNode providing utility methods
 * to ease development of other subclasses.
 */
public abstract class AbstractPlotContentNode extends RootDrawingNode  {

	/**
	 * Source of plot settings, per-series settings and interactivity; cleanup sets it to null, so
	 * redraw and addLegends cannot run after cleanup.
	 */
	private PlotContentNodeEnvironment environment;
	private PlotAccessor plotAccessor;
	private LegendContainer legendContainer;
	/**
	 * Its length is fixed in the constructor from the series count at that time and redraw never
	 * resizes it, so only that many series can ever be shown.
	 */
	private ChildDrawingNode dataSeriesContainer[];
	private ChildDrawingNode plotOverlay;
	private AbstractPlotFrameNode frameNode;
	/**
	 * Makes repeated cleanup calls no-ops and is read by the name listeners that addLegends
	 * registers.
	 */
	private boolean cleanedUp=false;
	/**
	 * Re-read from the frame node on every redraw; drawContent uses index 0 as x and index 1 as y,
	 * so at least two axes are needed.
	 */
	protected AxisNode[] axes;

	/** Simple constructor needs most of the stuff right away */
	public AbstractPlotContentNode(PlotAccessor plotAccessor, PlotContentNodeEnvironment environment, AbstractPlotFrameNode frameNode) {

		this.plotAccessor = plotAccessor;
		this.environment = environment;
		this.frameNode = frameNode;
		this.axes = frameNode.getAxes();

		dataSeriesContainer = new ChildDrawingNode[plotAccessor.getSeriesCount()];
	}

	@Override
	public void cleanup() {
		// A second call returns here, so the axes and the frame node are cleaned up only once.
		if(cleanedUp) {
			return;
		}
		super.cleanup();
		for (int i = 0; i < axes.length; i++) {
			AxisNode ax = axes[i];
			ax.cleanup();
		}
		plotAccessor = null;
		legendContainer = null;
		if(dataSeriesContainer!=null) {
			for (int i = 0; i < dataSeriesContainer.length; i++) {
				ChildDrawingNode childDrawingNode = dataSeriesContainer[i];
				if(childDrawingNode!=null) {
					childDrawingNode.cleanup();
				}
			}
		}
		this.axes = null;
		this.environment = null;
		frameNode.cleanup();
		cleanedUp=true;
	}

	@Override
	public boolean isInside(double x, double y) {
		// Any point counts as inside this node, whatever its size.
		return true;
	}

	/**
	 * Set by invalidateShapes and cleared only after the next redraw in validateShapes.
	 */
	private boolean invalidated = false;

	@Override
	protected void invalidateShapes(boolean changeX, boolean changeY) {
		super.invalidateShapes(changeX, changeY);
		this.invalidated = true;
	}

	@Override
	protected void validateShapes() {
		// The redraw runs before super.validateShapes, so the parent's validation sees the rebuilt
		// children.
		if(invalidated) {
			redraw();
			invalidated=false;
		}
		super.validateShapes();
	}

	/** Redraw curves and set size */
	public final void redraw() {
		PlotSettings plotSettings = environment.getPlotSettings();
		int legendPosition = plotSettings.getLegendPosition();
		boolean showLegend = plotSettings.isShowLegend();
		// The legend is created only when it is missing and shown, so its position is set only
		// when it is created.
		if(this.legendContainer==null && showLegend) {
			addLegends();
			legendContainer.setPosition(legendPosition);
		} else {
			if(!showLegend && this.legendContainer!=null) {
				this.legendContainer.removeAllChildren();
				this.legendContainer = null;
			}
		}

		// Picks up whatever axes the frame node holds now, so drawContent does not use an older
		// array.
		this.axes = frameNode.getAxes();

		int seriesCount = plotAccessor.getSeriesCount();
		// Example: with an array of length 3 and a current count of 2, slots 0 and 1 are removed,
		// cleaned up and rebuilt from getPlot, while slot 2 is removed, cleaned up and set to
		// null.
		for (int i = 0; i < this.dataSeriesContainer.length; i++) {
			if(this.dataSeriesContainer[i]!=null) {
				removeChild(this.dataSeriesContainer[i]);
				this.dataSeriesContainer[i].cleanup();
			}
			if(i<seriesCount) {
				// getPlot may return null; that slot then gets no child and drawContent skips it.
				this.dataSeriesContainer[i] = getPlot(i);
				if(this.dataSeriesContainer[i]!=null) {
					addChild(this.dataSeriesContainer[i]);
				}
			} else {
				this.dataSeriesContainer[i]=null;
			}
		}

		if(plotOverlay!=null)
			removeChild(plotOverlay);
		// The overlay receives the whole array, including any null slots.
		plotOverlay = getOverlay(this.dataSeriesContainer);
		if(plotOverlay!=null)
			addChild(plotOverlay);


		// Content is laid out only after every series node and the overlay have been attached.
		for (int i = 0; i < this.dataSeriesContainer.length; i++) {
			drawContent(i);
		}
		setSize();
	}

	/** Subclasses need to provide a method to set the Shapes for each
	datapoint.
	@param i index to get the dataSeries and SinglePlotSetting
	 */
	protected abstract ChildDrawingNode getPlot(int i);

	/**
	 * Subclasses may provide an overlay over the plot area
	 */
	protected ChildDrawingNode getOverlay(ChildDrawingNode plots[]) {
		return null;
	}

	/** Draw the nodes of a DataSeries. The first axis is used for
	* x and the second for y.
	* @param i index of the data series node.
	 */
	private void drawContent(int i) {

		// Every non-null node from getPlot must implement GraphContentInterface, otherwise this
		// cast throws ClassCastException.
		GraphContentInterface gci = (GraphContentInterface)dataSeriesContainer[i];
		if(gci!=null) {
			// The y zero position is subtracted from 1 to measure it from the opposite end; for
			// example, a y zero tick position of 0.25 gives an origin y of 0.75.
			gci.setOrigin(this.axes[0].getZeroTickPosition(), 1 - this.axes[1].getZeroTickPosition());
			gci.setAxes(this.axes[0],this.axes[1]);
			gci.redraw();
		}

	}

	/**
	 * Adds the legends for the series
	 */
	public void addLegends() {
		// Empty text with zero height lets a series whose legend is force-hidden keep its index
		// slot in the legend container without taking vertical space.
		class InvisibleLegendTextNode extends TextNode {
			public InvisibleLegendTextNode(TextNode.TextNodeEnvironment environment) {
				super("", 0, environment, 0);
			}

			@Override
			public double getHeight() {
				return 0;
			}
		}
		// Exposes this node's environment, plot accessor and legend drawing to the
		// LegendContainer.
		class PlotContentNodeAsLegendContainerEnvironment implements LegendContainer.LegendContainerEnvironment {

			private class LegendChangeListenerAsPlotListener extends PlotAdapter {

				private final LegendContainer.LegendChangeListener listener;
				public LegendChangeListenerAsPlotListener(LegendContainer.LegendChangeListener listener) {
					this.listener = listener;
				}
				@Override
				public void legendChanged(int index, String name) {
					listener.onLegendChanged(index, name);
				}
			}

			/**
			 * Lets removal find the wrapper made for a listener; adding the same listener twice
			 * registers two wrappers, but only the last one stays in the map and can be removed.
			 */
			private final Map<LegendContainer.LegendChangeListener, LegendChangeListenerAsPlotListener> legendToPlotListener =
				new HashMap<>();
			@Override
			public boolean isInteractive() {
				return AbstractPlotContentNode.this.environment.isInteractive();
			}
			@Override
			public InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
				return AbstractPlotContentNode.this.environment.getInteractiveLegendEnvironment();
			}

			@Override
			public void addLegendChangeListener(LegendContainer.LegendChangeListener listener) {
				// Only a DynamicPlotAccessor can report legend changes; for other accessors the
				// listener is neither registered nor recorded.
				if(AbstractPlotContentNode.this.plotAccessor instanceof DynamicPlotAccessor dynamic) {
					LegendChangeListenerAsPlotListener plotListener = new LegendChangeListenerAsPlotListener(listener);
					dynamic.addPlotListener(plotListener);
					this.legendToPlotListener.put(listener, plotListener);
				}

			}
			@Override
			public void removeLegendChangeListener(LegendContainer.LegendChangeListener listener) {
				LegendChangeListenerAsPlotListener plotListener = this.legendToPlotListener.remove(listener);
				if(plotListener!=null) {
					if(AbstractPlotContentNode.this.plotAccessor instanceof DynamicPlotAccessor dynamic) {
						dynamic.removePlotListener(plotListener);
					}
				}
			}

			@Override
			public void drawLegendFigure(Graphics2D g2d, int index) {
				AbstractPlotContentNode.this.internalDrawLegendForSeries(g2d, index);
			}
		}
		LegendContainer.LegendContainerEnvironment legendContainerEnvironment = new PlotContentNodeAsLegendContainerEnvironment();
		this.legendContainer = new LegendContainer(legendContainerEnvironment,plotAccessor.getSeriesCount());
		addChild(legendContainer);

		for (int i = 0; i < plotAccessor.getSeriesCount(); i++) {
			DataSeries ds = plotAccessor.getSeries(i);
			// Copied into a final local so the anonymous editable text node can capture the series
			// index.
			final int finalI = i;


			SinglePlotSetting plotSetting = environment.getSinglePlotSetting(i);
			final TextNode legendText;
			boolean forceHideLegend = plotSetting.isForceHideLegend();
			if(forceHideLegend) {
				legendText = new InvisibleLegendTextNode(environment);
			} else {
				// Edits are only possible for mutable accessors; handleUpdate writes the new name
				// back through setDataSeriesName with the current mutation context.
				if(plotAccessor instanceof MutablePlotAccessor mutable) {
					EditableTextNode editableLegendText = new EditableTextNode(ds.getName(), 100.0f, environment, 0) {
						@Override
						public void handleUpdate() {
							super.handleUpdate();
							mutable.setDataSeriesName(finalI, getText(), AbstractPlotContentNode.this.environment.getPlotMutationContext());
						}
					};

					// Editing is enabled only when the environment is interactive.
					if(this.environment.isInteractive()) {
						editableLegendText.setActive(true);
					} else {
						editableLegendText.setActive(false);					
					}
					legendText = editableLegendText;
				} else {
					legendText = new TextNode(ds.getName(), 100.0f, environment, 0);
				}
			}

			// Keeps the legend text in step with the series name and lays the legend out again;
			// the cleanedUp check stops updates once cleanup has nulled the node's state.
			ds.addNameListener(new DataSeriesNameListener() {
				@Override
				public void nameChanged(DataSeries ds) {
					if(!AbstractPlotContentNode.this.cleanedUp) {
						legendText.setText(ds.getName());
						AbstractPlotContentNode.this.legendContainer.layout();
					}
				}
			});

			// Passing i keeps each legend entry at the same index as its series.
			legendContainer.addLegendText(legendText, i);
		}
		// Layout runs once, after all texts have been added.
		legendContainer.layout();
	}

	/** Draw the legend of the given series with specs taken
	from its SinglePlotSetting.
	@param seriesIndex the index of the plot which legend is to be drawn

	*/
	protected void internalDrawLegendForSeries(Graphics2D g2d, int seriesIndex) {

		// Reached through drawLegendFigure of the legend environment, with the series index.
		SinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(seriesIndex);

		boolean forceHideLegend = singlePlotSetting.isForceHideLegend();
		if(forceHideLegend) {
			return;
		}

		g2d.setColor(singlePlotSetting.getColor());

		// Series with a dot setting draw their dot type at the current origin; all others get an 8
		// by 8 square centred on the origin, from -4 to 4.
		if(singlePlotSetting instanceof SinglePlotSettingWithDot dotPlotSetting) {
			DotType dotType = dotPlotSetting.getDotType();
			dotType.draw(g2d);
		} else {
			Rectangle2D rect = new Rectangle2D.Double(-4,-4,8,8);
			g2d.fill(rect);
		}
		
	}


	@Override
	protected void setSize() {
		if (frameNode != null) {
			// The width runs from the left border to scaleX plus the right border, and the height
			// from the top border to scaleY plus the bottom border.
			setSize(frameNode.getBorderLeft(), scaleX + frameNode.getBorderRight(), frameNode.getBorderTop(), scaleY + frameNode.getBorderBottom());
		}
	}

	/**
	 * Combines everything the content node, its editable legend texts and the legend container
	 * read from their surroundings.
	 */
	public interface PlotContentNodeEnvironment extends DrawingNodeEnvironment, EditableTextNode.EditableTextNodeEnvironment, DrawingNodeEnvironmentWithIsInteractive, DrawingNodeEnvironmentWithPlotMutationContext {
		public void setFontName(String name);
		public PlotSettings getPlotSettings();
		public SinglePlotSetting getSinglePlotSetting(int seriesIndex);

		InteractiveLegendEnvironment getInteractiveLegendEnvironment();
	}

	public void setFontName(String name) {
		environment.setFontName(name);
	}

}
