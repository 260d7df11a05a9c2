/*
 * Builds the info providers that a sequence canvas shows and remembers them by location and group
 * for later side-panel building. insertExtraInfoProviders walks the locations in the order the
 * subclass gives. For each location it lets hooks add providers before and after the groups that
 * InfoProviderManager registers there, and records which providers each group made. A second map
 * from group to SubSequenceInfoModel, which subclasses such as AbstractEditorGuiProvider fill,
 * backs lookups of a group's model and of a provider by id. setToFactory resets every such model
 * before handing the reset to the factory settings provider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCanvasRendererGuiProvider implements CanvasRendererGuiProvider {
	private final SequenceTypeCanvasRendererContext canvasRendererContext;
	private final EditorModelFactorySettingsProvider factorySettingsProvider;
	/**
	 * Both this map and its inner maps keep insertion order, so iteration follows the location
	 * order and then the group order used when filling them.
	 */
	protected final Map<InfoProviderGroupLocation, Map<InfoProviderGroup, List<InfoProvider>>> locationToGroupToInfoProviderList =
		new LinkedHashMap<InfoProviderGroupLocation, Map<InfoProviderGroup, List<InfoProvider>>>();

	// Can be shared between editor GUI providers, see AbstractEditorGuiProvider.shareMap
	protected Map<InfoProviderGroup, SubSequenceInfoModel> groupToSubSequenceInfoModel;

	public AbstractCanvasRendererGuiProvider(SequenceTypeCanvasRendererContext canvasRendererContext,
											 EditorModelFactorySettingsProvider factorySettingsProvider) {
		this.canvasRendererContext = canvasRendererContext;
		this.factorySettingsProvider = factorySettingsProvider;

		// Each instance starts with its own map; shareMap in AbstractEditorGuiProvider can replace
		// the reference so that two providers see the same entries.
		groupToSubSequenceInfoModel = new LinkedHashMap<InfoProviderGroup, SubSequenceInfoModel>();
	}

	@Override
	public final void insertExtraInfoProviders(List<InfoProvider> providers) {
		// getLocationsOrderedForMainView is called again on every pass, so it must return the same
		// array each time for the loop to be consistent.
		for (int i = 0; i < getLocationsOrderedForMainView().length; ++i) {
			InfoProviderGroupLocation location = getLocationsOrderedForMainView()[i];

			// Add custom infoprovider BEFORE the builtin ones
			appendInfoProvidersBefore(location, providers);

			Map<InfoProviderGroup, List<InfoProvider>> groupToInfoProviderList = new LinkedHashMap<InfoProviderGroup, List<InfoProvider>>();
			List<InfoProviderGroup> groups = InfoProviderManager.getInstance().getInfoProviderGroups(location);
			for (Iterator<InfoProviderGroup> iterator = groups.iterator(); iterator.hasNext();) {
				InfoProviderGroup group = iterator.next();
				List<InfoProvider> infoProvidersFromGroup = group.createInfoProviders(canvasRendererContext);
				// A group that creates no providers is left out of both the caller's list and the
				// recorded map, so no side panel is later built for it.
				if (!infoProvidersFromGroup.isEmpty()) {
					// providers is both input and output: built-in providers are appended to it in
					// group order, between whatever the two hooks add.
					providers.addAll(infoProvidersFromGroup);
					groupToInfoProviderList.put(group, infoProvidersFromGroup);
				}
			}
			// If the array lists a location twice, this put overwrites the earlier group map for
			// it.
			locationToGroupToInfoProviderList.put(location, groupToInfoProviderList);

			// Add custom infoprovider AFTER the builtin ones
			appendInfoProvidersAfter(location, providers);
		}
	}

	@Override
	public final SubSequenceInfoModel getSubSequenceInfoModel(InfoProviderGroup infoProviderGroup) {
		// Returns null for a group with no model, for example before side panels are built or for
		// a group that produced no providers.
		return groupToSubSequenceInfoModel.get(infoProviderGroup);
	}

	@Override
	public final InfoProvider getInfoProvider(InfoProviderGroup group, String id) {
		final SubSequenceInfoModel subSequenceInfoModel = getSubSequenceInfoModel(group);
		if (subSequenceInfoModel == null) {
			return null;
		}
		return subSequenceInfoModel.getDataProvider(id);
	}

	@Override
	public void setToFactory() {
		// Each model is collapsed before it is reset; then the factory settings provider resets
		// this provider itself.
		for (SubSequenceInfoModel subSequenceInfoModel : groupToSubSequenceInfoModel.values()) {
			subSequenceInfoModel.setExpanded(false);
			subSequenceInfoModel.setToFactory();
		}
		factorySettingsProvider.setToFactory(this);
	}

	public SequenceTypeCanvasRendererContext getCanvasRendererContext() {
		return canvasRendererContext;
	}

	protected abstract InfoProviderGroupLocation[] getLocationsOrderedForMainView();
	/**
	 * Both hooks do nothing by default. Subclasses override them to add providers around a
	 * location's built-in ones.
	 */
	protected void appendInfoProvidersBefore(InfoProviderGroupLocation location, List<InfoProvider> providers) {}
	protected void appendInfoProvidersAfter(InfoProviderGroupLocation location, List<InfoProvider> providers) {}
}
