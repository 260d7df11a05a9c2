/*
 * Builds one combined side panel model whose entries are an "All" model, one model per group and
 * the given sample models, and keeps them in step. An edit to the All model is copied into every
 * other entry, and an edit to a group model is copied into the samples of that group. The combined
 * model is a separate MultiSeriesSidePanelModel that is exposed for the view, and its listener
 * passes its events on to this model's listeners. The isUpdatingDecoratedModel flag is set around
 * each copy, so the events those copies raise are dropped instead of being handled again. Saving
 * and loading go through the combined model.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the sample models in a model that also holds an "All" model and one
 * model per group; changes to these are copied to the matching sample models.
 */
public class GroupedMultiSeriesSidePanelModel extends MultiSeriesSidePanelModel {
	protected static final String
		ALL_MODEL_NAME = "All"
		;
	/**
	 * Entries in allNames order: "All" at position 0, the groups at positions 1 to groupCount,
	 * then the samples.
	 */
	protected final MultiSeriesSidePanelModel decoratedModel;
	protected final SingleSeriesSidePanelModel allModel;
	/**
	 * Maps sample names (domain) to group names (codomain); inverseImageOf gives the samples of
	 * one group.
	 */
	protected final PartialFunction<String, String> sampleGrouping;
	/** Contains {@link SingleSeriesSidePanelModel}s */
	protected final Map<String, SingleSeriesSidePanelModel> groupNamesToGroupModels;
	/**
	 * Default colors per group name, used to set each group model's color when it is built.
	 */
	protected final Map<String, Color> groupNamesToFactoryGroupColors;
	/**
	 * True while this model copies settings into the combined model or loads it, so the listener
	 * ignores the events that result.
	 */
	protected boolean isUpdatingDecoratedModel = false;

	/**
	 * @param names
	 *            the sample names of the data
	 * @param sampleModels
	 *            the models of the samples
	 */
	public GroupedMultiSeriesSidePanelModel(
			final PartialFunction<String, String> sampleGrouping,
			String title, String[] names, SingleSeriesSidePanelModel[] sampleModels,
			Plotable plotable, PlotAccessor plotAccessor
	) {
		super(title, names, sampleModels, plotable, plotAccessor);
		setSampleNames(names);
		this.sampleGrouping = sampleGrouping;
		// Holds the domain names in the set's iteration order; the loop below pairs them by
		// position with the distinct entries of names.
		String[] sampleNames = (String[]) sampleGrouping.domain().toArray(new String[0]);
		String[] groupNames = BoxPlotCommons.getGroupNames(sampleGrouping);
		// The model is set up with duplicates of samples.
		List<String> duplicatedSampleNames = new ArrayList<String>();
		List<String> inputNames = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			if (!inputNames.contains(names[i])) {
				inputNames.add(names[i]);
			}
			// Each entry of names is replaced by the domain name at the index where that name
			// first appeared, e.g. names {a, b, a} with domain order {x, y} gives {x, y, x}.
			duplicatedSampleNames.add(sampleNames[inputNames.indexOf(names[i])]);
		}
		sampleNames = (String[]) duplicatedSampleNames.toArray(new String[0]);
		int sampleCount = sampleNames.length;
		int groupCount = groupNames.length;
		// For example, 2 groups and 3 samples give 6 names: All, g1, g2, s1, s2, s3.
		String[] allNames = new String[1 + groupCount + sampleCount];
		groupNamesToFactoryGroupColors = BoxPlotCommons.getDefaultGroupColors(groupNames);
		allNames[0] = ALL_MODEL_NAME;
		System.arraycopy(groupNames, 0, allNames, 1, groupCount);
		System.arraycopy(sampleNames, 0, allNames, 1 + groupCount, sampleCount);
		//
		SingleSeriesSidePanelModel[] allModels = new SingleSeriesSidePanelModel[allNames.length];
		// ~groupCount equals -groupCount-1, e.g. -3 for two groups, so the All model's index is
		// below those of the group models.
		allModel = createSingleSeriesSidePanelModel(~groupCount, plotable, plotAccessor);
		allModels[0] = allModel;
		groupNamesToGroupModels = new LinkedHashMap<String, SingleSeriesSidePanelModel>(groupCount);
		for (int i = 0; i < groupCount; i++) {
			String groupName = groupNames[i];
			// Group models get negative indices.
			SingleSeriesSidePanelModel groupModel = createSingleSeriesSidePanelModel(~(groupCount - i - 1), plotable, plotAccessor);
			allModels[1 + i] = groupModel;
			groupModel.setColor(groupNamesToFactoryGroupColors.get(groupName));
			groupNamesToGroupModels.put(groupName, groupModel);
		}
		// Copies as many sample models as there are entries in names, so sampleModels must be at
		// least that long.
		System.arraycopy(sampleModels, 0, allModels, 1 + groupCount, sampleCount);
		decoratedModel = new MultiSeriesSidePanelModel(
				title,
				allNames,
				allModels,
				plotable, plotAccessor
		);
		decoratedModel.setSampleNames((String[]) sampleGrouping.domain().toArray(new String[0]));
		decoratedModel.addSidePanelListener(new SidePanelListener() {
			@Override
			public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
				// Ignore events caused by our own updates.
				if (isUpdatingDecoratedModel){ return; }
				if (event instanceof MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent){
					MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent mse = (MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent)
					event;
					// An identity check: only the All model created above triggers the copy to all
					// entries.
					if (mse.getSingleModel() == allModels[0]) {
						isUpdatingDecoratedModel = true;
						alignWithAllModel(event);
						isUpdatingDecoratedModel = false;
					}
					else if (sampleGrouping.codomain().contains(mse.getName())) {
						isUpdatingDecoratedModel = true;
						alignWithGroupModel(mse.getName(), event);
						isUpdatingDecoratedModel = false;
					}
				} else {
					// This event does not involve any of our "inner" models
					// so we just pass it on to our clients.
					fireModelChanged(event);
					return;
				}
				// Events from sample models, and events after a copy, reach this model's listeners
				// unchanged.
				fireModelChanged(event);
			}
		});
	}

	/**
	 * Creates the All and group models; subclasses override this to supply another series type,
	 * and the default ignores plotable and plotAccessor.
	 */
	protected SingleSeriesSidePanelModel createSingleSeriesSidePanelModel(int index, Plotable plotable, PlotAccessor plotAccessor) {
		return new DotSingleSeriesSidePanelModel(index);
	}

	protected void alignWithAllModel(final SidePanelEvent event) {
		decoratedModel.changeAllModels(new MultiSeriesSidePanelModel.ModelChanger() {
			@Override
			public void changeModel(int index, String name, SingleSeriesSidePanelModel model) {
				// Only models passed with a positive index are overwritten, so the entry at index
				// 0 and any negative index are left unchanged.
				if (0 < index) {
					model.loadFromOtherModel(allModel, event);
				}
			}
		});
	}

	protected void alignWithGroupModel(
			final String groupName, final SidePanelEvent event
	) {
		final SingleSeriesSidePanelModel groupModel = groupNamesToGroupModels.get(groupName);
		// The samples that the grouping maps to this group; entries of the combined model are
		// matched against them by name.
		final Set<String> sampleNames = sampleGrouping.inverseImageOf(groupName);
		decoratedModel.changeAllModels(new MultiSeriesSidePanelModel.ModelChanger() {
			@Override
			public void changeModel(int index, String name, SingleSeriesSidePanelModel model) {
				if (sampleNames.contains(name)) {
					model.loadFromOtherModel(groupModel, event);
				}
			}
		});
	}

	public MultiSeriesSidePanelModel getDecoratedModelForView() {
		return decoratedModel;
	}

	@Override
	protected void loadModelInternal(State model, boolean isSamePlotData) {
		// Both flags stay set while the combined model loads, so no events come from the load; a
		// single change event is fired afterwards.
		suppressEvents = true;
		isUpdatingDecoratedModel = true;
		decoratedModel.loadModelInternal(model, isSamePlotData);
		isUpdatingDecoratedModel = false;
		suppressEvents = false;
		fireModelChanged();
	}

	@Override
	protected State saveModel() {
		// The saved state is that of the combined model, which includes the All and group entries.
		return decoratedModel.saveModel();
	}
}
