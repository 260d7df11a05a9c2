package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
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
 * This is a DefaultMultiSeriesSidePanelModel with additional grouping of
 * properties. Adds a model for all series, and sets group models based on
 * sample grouping. Group properties are applied to all samples of that group,
 * and sample properties are applied to that sample only.
 * <p>
 * Subclass this to change how group properties are applied.
 * </p>
 * 
 */
public class GroupedMultiSeriesSidePanelModel extends DefaultMultiSeriesSidePanelModel {

	/** Model name used for the "all samples" model */
	protected static final String ALL_MODEL_NAME = "All";

	
	/** The decorated model that extends MultiSeriesSidePanelModel */
	protected final DefaultMultiSeriesSidePanelModel decoratedModel;

	/** Model for use when changing properties on all samples at once */
	protected final DefaultSingleSeriesSidePanelModel allModel;
	/** The grouping of sample names */
	protected final PartialFunction<String, String> sampleGrouping;

	/**
	 * Map between group names and factory colors for that group. Same color is
	 * used for group and all samples models of the group.
	 */
	protected final Map<String, Color> groupNamesToFactoryGroupColors;
	/** Map between group name and corresponding model */
	protected final Map<String, DefaultSingleSeriesSidePanelModel> groupNamesToGroupModels;

	/**
	 * Flag to stop updates to this class' properties when updating decorated
	 * model (used in listener)
	 */
	protected boolean isUpdatingDecoratedModel = false;



	/**
	 * Creates the decorated model and sets up listeners to propagate model changes
	 * 
	 * @param sampleGrouping mapping from sample names to group names
	 */
	public GroupedMultiSeriesSidePanelModel(final PartialFunction<String, String> sampleGrouping, final String dataSeriesName,
			final String[] orderedSeriesNames, final DefaultSingleSeriesSidePanelModel[] orderedSingleSeriesPanelModels, final Plotable plotable,
			final Plot plotOpts) {
		// Super receives only the sample models; the decorated model built below holds the all,
		// group and sample models.
		super(dataSeriesName, orderedSeriesNames, orderedSingleSeriesPanelModels, plotable, plotOpts);
		
		// Set sample names in super
		setSampleNames(orderedSeriesNames);
		
		// Save grouping
		this.sampleGrouping = sampleGrouping;
		
		// Set up ordered series names
		String[] groupNames = sampleGrouping.domain().toArray(new String[0]);
		// The codomain gives the group names, in the order used for group models and colors.
		String[] orderedGroupNames = sampleGrouping.codomain().toArray(new String[0]); 

		List<String> orderedSampleGroupNames = new ArrayList<String>();

		// Must create ordered sample group names if we get assignment like 1 1 1 2 2 1 1
		List<String> currentSeenGroups = new ArrayList<String>();
		// Each series name maps, by the position of its first occurrence, to an entry of the
		// domain array; for names A B A the positions are 0 1 0. The domain needs at least as many
		// entries as there are distinct series names.
		for (int i = 0; i < orderedSeriesNames.length; i++) {
			if (!currentSeenGroups.contains(orderedSeriesNames[i])) {
				currentSeenGroups.add(orderedSeriesNames[i]);
			}
			orderedSampleGroupNames.add(groupNames[currentSeenGroups.indexOf(orderedSeriesNames[i])]);
		}
		// Overwrite
		groupNames = orderedSampleGroupNames.toArray(new String[0]);

		int numSamples = groupNames.length;
		int numGroups = orderedGroupNames.length;
		// Layout: index 0 is the all model, then the groups, then the samples. With 2 groups and 5
		// samples the length is 8, groups at 1 to 2, samples at 3 to 7.
		String[] orderedAllSampleAndGroupNames = new String[1 + numGroups + numSamples];

		// Create factory group dot colors based on group names
		groupNamesToFactoryGroupColors = createFactoryGroupColors(orderedGroupNames);

		// Create models for color dialog
		orderedAllSampleAndGroupNames[0] = ALL_MODEL_NAME;
		System.arraycopy(orderedGroupNames, 0, orderedAllSampleAndGroupNames, 1, numGroups);
		System.arraycopy(groupNames, 0, orderedAllSampleAndGroupNames, 1 + numGroups, numSamples);

		final DefaultSingleSeriesSidePanelModel[] allSingleModels = new DefaultSingleSeriesSidePanelModel[orderedAllSampleAndGroupNames.length];

		// All samples
		allModel = createSingleSeriesSidePanelModel(~(numGroups), plotable, plotOpts);
		allSingleModels[0] = allModel;

		// All group samples
		groupNamesToGroupModels = new LinkedHashMap<String, DefaultSingleSeriesSidePanelModel>(numGroups);
		for (int i = 0; i < numGroups; i++) {
			String groupName = orderedGroupNames[i];
			// Minus ordinal and 1: so first = numGroups - 1 and last = 0
			DefaultSingleSeriesSidePanelModel singleModel = createSingleSeriesSidePanelModel(~(numGroups - i - 1), plotable, plotOpts);
			allSingleModels[1 + i] = singleModel;
			// Group dots start in the group's factory color.
			singleModel.setDotColor(groupNamesToFactoryGroupColors.get(groupName));
			groupNamesToGroupModels.put(groupName, singleModel);
		}

		// Single samples
		System.arraycopy(orderedSingleSeriesPanelModels, 0, allSingleModels, 1 + numGroups, numSamples);

		// Create muster model
		this.decoratedModel = new DefaultMultiSeriesSidePanelModel(dataSeriesName, orderedAllSampleAndGroupNames, allSingleModels, plotable,
				plotOpts);
		// The decorated model's sample names follow domain order.
		this.decoratedModel.setSampleNames(sampleGrouping.domain().toArray(new String[0]));
		
		
		// Add listener to set other models when one model changes
		this.decoratedModel.addSidePanelListener(new SidePanelListener() {
			
			public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
				// Must do this or we get endless recursion, and also changes in decorated model should not propagate to this model
				if (isUpdatingDecoratedModel) return;
				
				// Events that are not multi series events are just forwarded
				if (!(event instanceof MultiSeriesSidePanelEvent)) {
					fireModelChanged(event);
					return;
				}
				MultiSeriesSidePanelEvent multiEvent = (MultiSeriesSidePanelEvent) event;
				
				// Reference comparison against slot 0, which always holds the all model.
				if (multiEvent.getSingleModel() == allSingleModels[0]) {
					// All model changed, propagate to other group models and
					// sample models
					isUpdatingDecoratedModel = true;
					
					alignWithAllModel(event);
					
					isUpdatingDecoratedModel = false;
				}
				else if (sampleGrouping.codomain().contains (multiEvent.getName())) {
					// Update to group model, propagate to own samples
					isUpdatingDecoratedModel = true;

					alignWithGroupModel(multiEvent.getName(), event);
					
					isUpdatingDecoratedModel = false;
				}
				
				// Propagated events are forwarded only after alignment, so outside listeners see
				// the aligned state; sample events pass straight through.
				fireModelChanged(event);
			}
			
		});
		
	}

	/**
	 * Override this to change the type of create DefaultSingleSeriesSidePanelModel (or a subtype)
	 */
	protected DefaultSingleSeriesSidePanelModel createSingleSeriesSidePanelModel(final int ordinal, final Plotable plotable, final Plot plotOpts) {
		// Called from the constructor before decoratedModel and the group map are set, so
		// overrides must not rely on those fields.
		return new DefaultSingleSeriesSidePanelModel(ordinal);
	}
	
	/**
	 * Helper method to align grouped models with all group model
	 */
	protected void alignWithAllModel(final SidePanelEvent event) {
		this.decoratedModel.changeAllModels(new ModelChanger() {
			
			public void changeModel(final int i, final String name, final DefaultSingleSeriesSidePanelModel singleModel) {
				// Update all models except the all model
				if (0 < i) {
					singleModel.loadFromOtherModel(allModel, event);
				}
			}
		});
	}
	
	/**
	 * Helper method to align decorated models with group model
	 */
	protected void alignWithGroupModel(final String groupName, final SidePanelEvent event) {
		final DefaultSingleSeriesSidePanelModel groupModel = groupNamesToGroupModels.get(groupName);
		// Only samples mapped to this group are updated; other groups and the all model keep their
		// values.
		final Set<String> sampleNames = sampleGrouping.inverseImageOf(groupName);
		
		this.decoratedModel.changeAllModels(new ModelChanger() {

			public void changeModel(final int i, final String name, final DefaultSingleSeriesSidePanelModel singleModel) {
				// Update only models corresponding to group samples
				if (sampleNames.contains(name)) {
					singleModel.loadFromOtherModel(groupModel, event);
				}
			}
		});
		
	}
	
	/**
	 * Create dot factory colors for each group, same color for group model and
	 * sample models for that group.
	 */
	protected Map<String, Color> createFactoryGroupColors(final String[] orderedGroupNames) {
		int numGroups = orderedGroupNames.length;
		// One color per group, kept in group order so group and sample models of a group share it.
		Color[] colors = ColorTools.getDifferentColorArray(numGroups);
		Map<String, Color> colorMap = new LinkedHashMap<String, Color>(numGroups);
		for (int i = 0; i < numGroups; i++) {
			colorMap.put(orderedGroupNames[i], colors[i]);
		}
		return colorMap;
	}

	/**
	 * Expose the decorated model so we can create the view for it
	 */
	public DefaultMultiSeriesSidePanelModel getDecoratedModelForView() {
		return this.decoratedModel;
	}
	
	// ==== Delegated methods ====================================================================
	
	@Override
	protected void loadModelInternal(final State params, final boolean fireEvents) {
		// Must avoid effect of this load on other than clicked
		this.suppressEvents = true;
		// Both flags are raised so the load neither cascades through the listener nor fires
		// per-model events; one grouped event fires afterwards.
		this.isUpdatingDecoratedModel = true;
		
		this.decoratedModel.loadModelInternal(params, fireEvents);
				
		this.isUpdatingDecoratedModel = false;
		this.suppressEvents = false;
		
		// Fire grouped events
		this.fireModelChanged();
	}
	
	@Override
	protected State saveModel() {
		// The saved state is the decorated model's, covering the all, group and sample models.
		return this.decoratedModel.saveModel();
	}
	
	
	
}
