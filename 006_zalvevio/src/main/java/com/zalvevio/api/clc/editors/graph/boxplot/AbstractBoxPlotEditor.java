/*
 * Provides the shared box-plot editor behaviour that subclasses build on once they supply the plot
 * data: it fixes the plot type to BoxPlot, narrows the plot accessor to BoxPlotAccessor, and
 * builds box-plot side-panel models and views. Drawing goes through one
 * BoxPlotDrawingNodesProvider, which asks an inner environment object for settings. That
 * environment reads the editor's current plot side-panel model each time, wrapping it as
 * BoxPlotSettings, so the drawing always reflects the latest side-panel state. Defaults give each
 * series a plus-shaped dot and turn the legend off and unavailable.
 */
package com.zalvevio.api.clc.editors.graph.boxplot;

import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.AbstractPlotSidePanelView;
import com.zalvevio.api.clc.editors.graph.BoxPlotMultiSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.BoxPlotMultiSeriesSidePanelView;
import com.zalvevio.api.clc.editors.graph.BoxPlotSingleSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelModel;
import com.zalvevio.api.clc.editors.graph.DotSingleSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelView;
import com.zalvevio.api.clc.editors.graph.SingleSeriesSidePanelModel;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.env.PlotSidePanelModelAsPlotSettings;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * 
 * Editor for displaying box plot data. Doesn't show any plot by itself, need to put a plot data in one of the subclasses of this editor and it can then be displayed.
 * 
 */
public abstract class AbstractBoxPlotEditor extends AbstractPlotEditor {

	public static final ClcIcon BOX_PLOT_ICON = new DefaultClcIcon("editors/box_plot");

	/**
	 * The environment comes from an overridable method called during field initialization, so a
	 * subclass override runs before that subclass's own fields are set and must not depend on
	 * them.
	 */
	private final BoxPlotDrawingNodesProvider drawingNodesProvider = new BoxPlotDrawingNodesProvider(getBoxPlotDrawingNodesProviderEnvironment());

	@Override
	protected BoxPlotAccessor getPlotAccessor() {
		// The cast holds only while the superclass hands back accessors made for box plots; any
		// other accessor type throws ClassCastException here.
		return (BoxPlotAccessor) super.getPlotAccessor();
	}

	@Override
	protected BoxPlotAccessor determinePlotAccessor(ClcObject _clcObject) {
		return (BoxPlotAccessor) super.determinePlotAccessor(_clcObject);
	}

	@Override
	protected double getMaxScaleX(double scalableWidth, double plotRange) {
		// allows to magnify X range to the maximum possible value
		return scalableWidth;
	}

	@Override
	protected double getMaxScaleY(double scalableHeight, double plotRange) {
		// allows to magnify Y range to 10 times the maximum possible value
		return Math.max(scalableHeight, plotRange) * 10;
	}

	@Override
	protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel _plotModel) {
		// The model passed in must be the BoxPlotSidePanelModel built by createPlotSidePanelModel,
		// or the cast fails.
		return new BoxPlotSidePanelView((BoxPlotSidePanelModel) _plotModel);
	}

	@Override
	protected AbstractPlotFrameNode createFrameNode() {
		BoxPlotAccessor plotAccessor = getPlotAccessor();
		return drawingNodesProvider.createFrameNode(plotAccessor);
	}

	@Override
	protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode _frameNode) {
		BoxPlotAccessor plotAccessor = getPlotAccessor();
		return drawingNodesProvider.createContentNode(_frameNode, plotAccessor);
	}

	@Override
	protected Plot getPlot(Plotable _plotable) {
		return _plotable.getPlot(BoxPlot.class);
	}

	@Override
	protected Class<? extends Plot> getPlotType() {
		return BoxPlot.class;
	}

	@Override
	protected SingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries _dataSeries, int index, Plotable _plotable,
			PlotAccessor _plotAccessor) {
		// The series itself is not passed on; the model locates its series by index within the
		// plotable.
		return new BoxPlotSingleSeriesSidePanelModel(index, _plotable, (BoxPlotAccessor) _plotAccessor);
	}

	@Override
	protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable _plotable, PlotAccessor _plotAccessor) {
		return new BoxPlotSidePanelModel((BoxPlotAccessor) _plotAccessor);
	}

	@Override
	protected MultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] seriesIds, SingleSeriesSidePanelModel[] subModels) {
		return new BoxPlotMultiSeriesSidePanelModel("Lines and dots", seriesIds, subModels, null, getPlotAccessor());
	}

	@Override
	protected MultiSeriesSidePanelView createMultiDataSeriesSidePanelView(MultiSeriesSidePanelModel _multiDataSeriesSidePanelModel) {
		return new BoxPlotMultiSeriesSidePanelView((BoxPlotMultiSeriesSidePanelModel) _multiDataSeriesSidePanelModel);
	}

	@Override
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		// The cast relies on createPlotSidePanelModel having produced the plot side-panel model.
		BoxPlotSidePanelModel bpSpm = (BoxPlotSidePanelModel) sidePanelModels.plotSidePanelModel;
		sidePanelModels.dataSeriesSidePanelModels.changeAllModels(new MultiSeriesSidePanelModel.ModelChanger() {
			public void changeModel(int index, String seriesID, SingleSeriesSidePanelModel model) {
				// Each series model must be a DotSingleSeriesSidePanelModel, which the
				// BoxPlotSingleSeriesSidePanelModel created in createDataSeriesSidePanelModel is
				// expected to be; any other type throws here.
				DotSingleSeriesSidePanelModel castModel = (DotSingleSeriesSidePanelModel) model;
				castModel.setDotType(DotType.PLUS);
			}
		});
		bpSpm.setShowLegend(false);
		// Clearing the flag as well as the value keeps users from turning the legend back on; the
		// settings wrapper also reports no legend regardless.
		bpSpm.setCanShowLegend(false);
	}

	@Override
	public String getName() {
		return "Box Plot";
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public ClcIcon getMenuIcon() {
		return BOX_PLOT_ICON;
	}

	protected BoxPlotDrawingNodesProvider.BoxPlotDrawingNodesProviderEnvironment getBoxPlotDrawingNodesProviderEnvironment() {
		return new EditorAsBoxPlotDrawingNodesProviderEnvironment();
	}

	/**
	 * Inner rather than static, so it can reach the editor's sidePanelModels and series settings
	 * at the moment drawing asks for them.
	 */
	public class EditorAsBoxPlotDrawingNodesProviderEnvironment extends PlotEditorAsDrawingNodeEnvironments implements
			BoxPlotDrawingNodesProvider.BoxPlotDrawingNodesProviderEnvironment {

		public EditorAsBoxPlotDrawingNodesProviderEnvironment() {
			super(AbstractBoxPlotEditor.this);
		}

		public SinglePlotSettingWithDot getSinglePlotSetting(int plotIndex) {
			return getSinglePlotSettingWithDot(plotIndex);
		}

		public BoxPlotSettings getPlotSettings() {
			// A new wrapper is made on every call, but it delegates to the live model, so values
			// read through it follow later side-panel changes.
			BoxPlotSidePanelModel bpSpm = (BoxPlotSidePanelModel) sidePanelModels.plotSidePanelModel;
			return new BoxPlotSidePanelModelAsBoxPlotSettings(bpSpm);
		}

	}

	/**
	 * Adapts the side-panel model to the drawing settings interface by forwarding each getter to
	 * the model it wraps.
	 */
	private static class BoxPlotSidePanelModelAsBoxPlotSettings extends PlotSidePanelModelAsPlotSettings implements BoxPlotSettings {

		private final BoxPlotSidePanelModel bpSpm;

		public BoxPlotSidePanelModelAsBoxPlotSettings(BoxPlotSidePanelModel bpSpm) {
			super(bpSpm);
			this.bpSpm = bpSpm;
		}

		public int getBoxWidthPercentile() {
			return bpSpm.getBoxWidthPercentile();
		}

		public boolean getShowMedianLine() {
			return bpSpm.getShowMedianLine();
		}

		public boolean getShowMeanLine() {
			return bpSpm.getShowMeanLine();
		}

		public double getWhiskersRangeFactor() {
			return bpSpm.getWhiskersRangeFactor();
		}

		public boolean getShowOutliers() {
			return bpSpm.getShowOutliers();
		}

		@Override
		public boolean isShowLegend() {
			// Returns false whatever the wrapped model holds, so box plots are drawn without a
			// legend.
			return false;
		}

	}

}
