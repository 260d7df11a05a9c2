/*
 * Connects composite plots to the shared plot editor. It accepts objects that expose a composite
 * plot accessor, draws them through a drawing-nodes provider and builds one side panel model per
 * series from that series' setting. The provider gets an inner environment bound to this editor,
 * which answers per-plot style lookups by reading the side panel model at the same index, so the
 * panel's current values are what the nodes draw. Node creation and panel building all use the
 * accessor held by the superclass, cast to the composite type.
 */
package com.zalvevio.api.clc.editors.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotAccessibleObject;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelView;
import com.zalvevio.api.clc.editors.graph.SingleSeriesSidePanelModel;
import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;
import com.zalvevio.api.clc.graphics.composite.CompositePlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.composite.CompositePlotSinglePlotSetting;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

public class CompositePlotEditor extends AbstractPlotEditor
{
	//----------------------------------------
	// Fields
	//----------------------------------------
	private final CompositePlotDrawingNodesProvider drawingNodesProvider = new CompositePlotDrawingNodesProvider(getCompositePlotDrawingNodesProviderEnvironment());
	//----------------------------------------
	// Overrides
	//----------------------------------------
	@Override
	protected boolean canEdit(Class<?> type)
	{
		// Composite-accessible types, including subtypes, are accepted here, and every other type
		// falls back to the base editor's rules.
		if(CompositePlotAccessibleObject.class.isAssignableFrom(type))
			return true;
		else
			return super.canEdit(type);
	}

	@Override
	protected PlotAccessor determinePlotAccessor(ClcObject object)
	{
		if(object instanceof CompositePlotAccessibleObject)
		{
			CompositePlotAccessibleObject cpao = (CompositePlotAccessibleObject) object;
			// The accessor comes from the object itself, which the cast in getPlotAccessor depends
			// on.
			return cpao.getCompositePlotAccessor();
		}
		else
			return super.determinePlotAccessor(object);
	}

	@Override
	public boolean isDefaultEditor()
	{
		return true;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.editors.graph.composite.CompositePlotEditor";
	}

	@Override
	protected Class<? extends Plot> getPlotType() {
		return CompositePlot.class;
	}

	@Override
	protected double getMaxScaleX(double scalableWidth, double plotRange) {
		// The upper zoom limit is ten times the larger of the two inputs: for width 800 and range
		// 50 it is 800*10 = 8000.
		return Math.max(scalableWidth, plotRange)*10;
	}

	@Override
	protected double getMaxScaleY(double scalableHeight, double plotRange) {
		return Math.max(scalableHeight, plotRange)*10;
	}

	@Override
	protected Plot getPlot(Plotable plotable) {
		return plotable.getPlot(CompositePlot.class);
	}

	@Override
	protected CompositePlotAccessor getPlotAccessor()
	{
		// The cast only holds if the accessor was set through determinePlotAccessor for a
		// composite object; any other accessor throws ClassCastException here.
		return (CompositePlotAccessor) super.getPlotAccessor();
	}

	@Override
	protected AbstractPlotFrameNode createFrameNode() {
		CompositePlotAccessor plotAccessor = getPlotAccessor();
		// The frame node must be created first, since createContentNode takes it as its parent.
		return drawingNodesProvider.createFrameNode(plotAccessor);
	}

	@Override
	protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
		CompositePlotAccessor plotAccessor = getPlotAccessor();
		return drawingNodesProvider.createContentNode(frameNode, plotAccessor);
	}

	@Override
	protected MultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] names, SingleSeriesSidePanelModel[] subModels) {
		return new MultiSeriesSidePanelModel("Plot properties", names, subModels, null, getPlotAccessor());
	}

	@Override
	protected CompositePlotSingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries ds, int index, Plotable plotable, PlotAccessor plotAccessor) {
		CompositePlotAccessor compositePlotAccessor = (CompositePlotAccessor) plotAccessor;
		// The setting is fetched by the same index the side panel model keeps, so
		// getSinglePlotSetting can later find this series' model by plot index.
		CompositePlotSeriesSetting seriesSetting = compositePlotAccessor.getSeriesSetting(index);
		return new CompositePlotSingleSeriesSidePanelModel(ds.getName(), index, seriesSetting);
	}

	@Override
	protected MultiSeriesSidePanelView createMultiDataSeriesSidePanelView(MultiSeriesSidePanelModel model) {
		return new CompositePlotMultiSeriesSidePanelView(model);
	}

	protected CompositePlotDrawingNodesProvider.CompositePlotDrawingNodesProviderEnvironment getCompositePlotDrawingNodesProviderEnvironment() {
		return new EditorAsCompositePlotEditor();
	}

	/**
	 * Shares the editor's side panel models, so the drawing nodes read styles straight from what
	 * the user has edited.
	 */
	public class EditorAsCompositePlotEditor extends PlotEditorAsDrawingNodeEnvironments
			implements CompositePlotDrawingNodesProvider.CompositePlotDrawingNodesProviderEnvironment
	{

		public EditorAsCompositePlotEditor() {
			super(CompositePlotEditor.this);
		}

		@Override
		public CompositePlotSinglePlotSetting getSinglePlotSetting(int plotIndex) {
			// The cast assumes every series model came from createDataSeriesSidePanelModel; the
			// wrapper keeps a reference to the model instead of copying its values, so later edits
			// show up on the next draw.
			CompositePlotSingleSeriesSidePanelModel singleSeriesSidePanelModel = (CompositePlotSingleSeriesSidePanelModel) sidePanelModels.dataSeriesSidePanelModels.getModel(plotIndex);
			return new CompositePlotSingleSeriesSidePanelModelAsPlotSetting(singleSeriesSidePanelModel);
		}
	}
}
