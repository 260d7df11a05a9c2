/*
 * Plot editor for MA scatter plots. It accepts objects that expose an MA scatter plot accessor,
 * builds the MA side panel model and view, and gives each data series a dot settings model. Frame
 * and content drawing nodes come from a provider, which is built during construction with an inner
 * environment that wraps this editor and supplies the dot settings for each plot.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlotAccessibleObject;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.ma.MAScatterPlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * Editor for MA scatter plots.
 */
public class MAScatterPlotEditor extends AbstractPlotEditor {

	/**
     * The icon of the MA scatter plot editor.
     */
    public static final ClcIcon MA_SCATTER_PLOT_ICON = new DefaultClcIcon(
            "editors/maplot");

	/**
	 * The initializer calls an overridable factory method during construction, before the fields
	 * of any subclass are set.
	 */
	private final MAScatterPlotDrawingNodesProvider drawingNodesProvider =
			new MAScatterPlotDrawingNodesProvider(
					getMAScatterPlotDrawingNodesProviderEnvironment());

	@Override
	public boolean isDefaultEditor() {
		return true;
	}
	@Override
	protected boolean canEdit(Class<?> clazz) {
		// Classes that can be treated as MA scatter plot objects are accepted here; all other
		// classes are left to the superclass.
		if (MAScatterPlotAccessibleObject.class.isAssignableFrom(clazz)) {
			return true;
		}
		return super.canEdit(clazz);
	}
	@Override
	protected PlotAccessor determinePlotAccessor(ClcObject clco) {
		// Such objects supply their own MA accessor; the superclass resolves every other object.
		if (clco instanceof MAScatterPlotAccessibleObject) {
			return ((MAScatterPlotAccessibleObject) clco)
					.getMAScatterPlotAccessor();
		}
		return super.determinePlotAccessor(clco);
	}

	@Override
	protected DefaultPlotSidePanelModel createPlotSidePanelModel(
			Plotable p, PlotAccessor plotAccessor
	) {
		return new MAScatterPlotSidePanelModel(p, plotAccessor);
	}
	@Override
	protected AbstractPlotSidePanelView createPlotSidePanelView(
			DefaultPlotSidePanelModel model
	) {
		// The cast relies on the model coming from createPlotSidePanelModel, which always builds
		// an MAScatterPlotSidePanelModel.
		return new MAScatterPlotSidePanelView(
				(MAScatterPlotSidePanelModel) model);
	}
	@Override
	protected SingleSeriesSidePanelModel createDataSeriesSidePanelModel(
			DataSeries ds, int i, Plotable p, PlotAccessor plotAccessor
	) {
		// Only the position i is kept; the series, plotable and accessor arguments are not used by
		// the model.
		return new DotSingleSeriesSidePanelModel(i);
	}
	
	@Override
	protected double getMaxScaleX(double scalableWidth, double plotRange) {
		// The largest allowed scale is ten times the larger of the two inputs, e.g. width 400 and
		// range 2.5 give 4000.
		return Math.max(scalableWidth, plotRange) * 10.0;
	}
	
	@Override
	protected double getMaxScaleY(double scalableHeight, double plotRange) {
		return Math.max(scalableHeight, plotRange) * 10.0;
	}
	
	@Override
	protected AbstractPlotFrameNode createFrameNode() {
		PlotAccessor plotAccessor = getPlotAccessor();
		// The accessor is fetched on each call, so the nodes follow the editor's current plot
		// accessor.
		return drawingNodesProvider.createFrameNode(plotAccessor);
	}
	
	@Override
	protected AbstractPlotContentNode createContentNode(
			AbstractPlotFrameNode frame
			) {
		PlotAccessor plotAccessor = getPlotAccessor();
		return drawingNodesProvider.createContentNode(frame, plotAccessor);
	}
	
	@Override
	protected Class<? extends Plot> getPlotType() {
		return MAScatterPlot.class;
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "MA Plot";
	}
	@Override
	public double getVersion() {
		return 1.0;
	}
	@Override
	public ClcIcon getMenuIcon() {
		return MA_SCATTER_PLOT_ICON;
	}
	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.editors.graph.MAScatterPlotEditor_1";
	}
	@Override
	public String getClcHelpId() {
		return "MaPlotEditor";
	}
	@Override
	public int getPreferredLocation() {
		return 18;
	}

	@Override
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
	}
	@Override
	protected Plot getPlot(Plotable p) {
		// Asks the plotable for its MA scatter plot view of the data.
		return
				p.getPlot(MAScatterPlot.class);
	}

	/**
	 * Lets the drawing node provider reach the editor's settings without depending on the editor
	 * class.
	 */
	private class EditorAsMAScatterPlotDrawingNodesProviderEnvironment
	extends PlotEditorAsDrawingNodeEnvironments
	implements MAScatterPlotDrawingNodesProvider.
			MAScatterPlotDrawingNodesProviderEnvironment {
		public EditorAsMAScatterPlotDrawingNodesProviderEnvironment() {
			super(MAScatterPlotEditor.this);
		}
		@Override
		public SinglePlotSettingWithDot getSinglePlotSetting(int plotIndex) {
			// Answers the provider with the editor's dot settings for the plot at that index.
			return getSinglePlotSettingWithDot(plotIndex);
		}
	}
	protected MAScatterPlotDrawingNodesProvider.
	MAScatterPlotDrawingNodesProviderEnvironment
	getMAScatterPlotDrawingNodesProviderEnvironment() {
		return
				new EditorAsMAScatterPlotDrawingNodesProviderEnvironment();
	}
	
}
