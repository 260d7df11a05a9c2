package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithIsInteractive;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithPlotMutationContext;

/** Base class for drawing nodes, which display the horisontal or vertical axes
	in which x and y values are to be plotted. 

*/
public abstract class AxisNode extends ChildDrawingNode
{
	/**
	 * The input is kept so that cleanup can unregister the title listener from it.
	 */
	private final AxisInput axisInput;
	private final DynamicAxisInput.Listener titleListener;
	protected final ChildDrawingNode volatileChildrenContainer;
	protected final AxisNodeEnvironment environment;
	protected final boolean isHorizontal;
	protected final StringNode titleNode;
	protected double axisZeroPos;
	protected final PlotAxisProperties plotAxisProperties;
	
	@Override
	public void cleanup() {
		super.cleanup();
		// The listener is null unless the axis was interactive and dynamic at construction, hence
		// the null check.
		if(axisInput instanceof DynamicAxisInput dynamic && this.titleListener!=null) {
			dynamic.removeListener(this.titleListener);
		}
		if(titleNode!=null) {
			titleNode.cleanup();
		}
		if(volatileChildrenContainer!=null) {
			volatileChildrenContainer.cleanup();
		}
	}

	protected double width = 0.0;
	protected double height = 0.0;

	/** Constructor needs to know whether it is H or V as well as a axis descriptor
		and something to do drawing.
		@param axisInput source of the title and properties of the axis.
		@param isHorizontal true if a horisontal axis.
		@param environment provider of information needed to draw the axis
	*/
	public AxisNode(AxisInput axisInput, boolean isHorizontal, AxisNodeEnvironment environment)
	{
		this.axisInput = axisInput;
		this.isHorizontal = isHorizontal;
		this.environment = environment;
		this.volatileChildrenContainer = new ChildDrawingNode();
		addChild(this.volatileChildrenContainer);

		String title = axisInput.getTitle();
		// The title is editable only when the input is mutable and also reports itself as actually
		// mutable. Otherwise it is a plain string node.
		if(axisInput instanceof MutableAxisInput mutable && mutable.isActuallyMutable()) {
			this.titleNode = new EditableAxisTitleNode(mutable,title, 0.5,0.5);
		} else {
			this.titleNode = new StringNode(title, 0.5, 0.5, environment);
		}
		if(!isHorizontal) {
			// Vertical axis titles are rotated by -90 degrees.
			titleNode.setRotationAngle(-90);
		}

		if(environment.isInteractive() && axisInput instanceof DynamicAxisInput dynamic) {
			// The title follows outside changes only in an interactive view with a dynamic input.
			this.titleListener = newTitle -> titleNode.setString(newTitle);
			dynamic.addListener(this.titleListener);
		} else {
			// In every other case the title is made inactive, even when it is an editable node.
			titleNode.setActive(false);
			this.titleListener = null;
		}
		// Axis properties are read once, here, and getAxisScaleType reports them.
		this.plotAxisProperties = axisInput.getAxisProperties();
		addChild(titleNode);
	}

	private class EditableAxisTitleNode extends EditableStringNode {
		private final MutableAxisInput mutable;

		public EditableAxisTitleNode(MutableAxisInput mutable, String string, double relX, double relY) {
			super(string, relX, relY, AxisNode.this.environment);
			this.mutable = mutable;
		}

		@Override
		public void handleUpdate() {
			// An edited title is pushed back to the input together with the current mutation
			// context.
			String newValue = getString();
			PlotMutationContext plotMutationContext = AxisNode.this.environment.getPlotMutationContext();
			mutable.setTitle(newValue, plotMutationContext);
		}
	}

	/** How many ticks are there in this axis.
	* @return The number of ticks.
	*/
	public abstract int getTickCount();


	/** Get the x position, relative to the first tick, of zero position, where
	the other Nodes will be drawn.
	* @return the x position relative to first tick.
	*/
	public abstract double getZeroTickPosition();

	/** How big is each unit step on this axis
	* @return the width in units.
	*/
	public abstract double getUnitStepSize();

	/** Returns the position of the i'th tick. 0 is assumed to
	be at the left edge
	* @param i the number of the tick.
	* @return the relative pos.
	*/
	public abstract double getPosition(int i);

	/** Do the actual layout
	*/
	public abstract void doLayout();

	/**
	Do the actual drawing. 
	@param zeroTickVal the tickvalue of the tickmark found on the other axis (relative to the start of this axis)
	that goes throug 0 on that axis.

	*/
	public abstract void redraw(double zeroTickVal);

	/** See {@link DrawingNode#getWidth()} */
	public double getWidth() { return width; }

	/** See {@link DrawingNode#getHeight()} */
	public double getHeight() { return height; }
	
	public AxisScaleType getAxisScaleType() {
		return plotAxisProperties.getScaleType();
	}

	public interface AxisNodeEnvironment extends EditableStringNode.EditableStringNodeEnvironment, DrawingNodeEnvironmentWithIsInteractive, DrawingNodeEnvironmentWithPlotMutationContext {
		public PlotSettings getPlotSettings();
	}
}
