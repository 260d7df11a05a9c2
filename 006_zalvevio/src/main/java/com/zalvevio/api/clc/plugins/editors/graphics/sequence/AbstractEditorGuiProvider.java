/*
 * Extends the canvas GUI provider for a sequence editor and turns the recorded info providers into
 * side panels. insertExtraSidePanels needs insertExtraInfoProviders to have run first. For each
 * side-panel location it reads that location's group map, wraps each group's providers in a
 * SubSequenceInfoModel and a view, stores the model for later lookup, and at the end clears the
 * recorded map. Hooks add panels before and after each location's built-in ones, and shareMap lets
 * two providers use one model map.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SequenceInfoView;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractEditorGuiProvider extends AbstractCanvasRendererGuiProvider implements EditorGuiProvider {
	private final SequenceTypeEditor editor;

	public AbstractEditorGuiProvider(SequenceTypeEditor editor, EditorModelFactorySettingsProvider factorySettingsProvider) {
		super(editor, factorySettingsProvider);
		this.editor = editor;
	}

	/**
	 * Points other at this instance's map, so models registered by either provider are visible to
	 * both. Whatever other's map held before is no longer reachable through it.
	 */
	protected void shareMap(AbstractEditorGuiProvider other) {
		other.groupToSubSequenceInfoModel = groupToSubSequenceInfoModel;
	}

	@Override
	public void cleanup() {}

	public final SequenceTypeEditor getEditor() {
		return editor;
	}


	/**
	 * Just a convenience method
	 */
	protected final WorkbenchManager getManager() {
		return editor.getManager();
	}

	/**
	 * Just a convenience method
	 */
	protected final boolean isNucleotide() {
		// Any alphabet whose type is not the protein type counts as nucleotide.
		return !isProtein();
	}

	/**
	 * Just a convenience method
	 */
	protected final boolean isProtein() {
		// Casts the editor to the renderer context to reach its editor model, then compares the
		// alphabet type string without regard to case.
		return (((SequenceTypeCanvasRendererContext)editor).getEditorModel().getAlphabet().getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE));
	}


	@Override
	public final void insertExtraSidePanels(List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
		InfoProviderGroupLocation[] locationsOrderedForSidePanel = getLocationsOrderedForSidePanel();
		for (int i = 0; i < locationsOrderedForSidePanel.length; ++i) {
			InfoProviderGroupLocation location = locationsOrderedForSidePanel[i];

			// Add custom side panels BEFORE the builtin modules
			appendSidePanelsBefore(location, views, sequenceInfoModel);

			// A location with no recorded entry yields null here, and the loop below then throws.
			// Every side-panel location must therefore have been recorded by
			// insertExtraInfoProviders.
			Map<InfoProviderGroup, List<InfoProvider>> groupToInfoProvider = locationToGroupToInfoProviderList.get(location);
			for (Iterator<Entry<InfoProviderGroup, List<InfoProvider>>> it = groupToInfoProvider.entrySet().iterator(); it.hasNext();) {
				Entry<InfoProviderGroup, List<InfoProvider>> e = it.next();
				InfoProviderGroup group = e.getKey();
				SubSequenceInfoModel model = new SubSequenceInfoModel(sequenceInfoModel, group.getName(), e.getValue());
				views.add(SidePanelViewGroupSpec.singleton(new SequenceInfoView(model)));

				// Registers the model so that getSubSequenceInfoModel and getInfoProvider can find
				// this group; an existing entry for the same group is replaced.
				groupToSubSequenceInfoModel.put(group, model);
			}

			// Add custom side panels AFTER the builtin modules
			appendSidePanelsAfter(location, views, sequenceInfoModel);
		}
		// After this clear, a call without a fresh insertExtraInfoProviders finds no map for the
		// first location.
		locationToGroupToInfoProviderList.clear();
	}

	/**
	 * Defaults to the main-view order, so every side-panel location has been recorded. An override
	 * that returns other locations hits the null lookup above.
	 */
	protected InfoProviderGroupLocation[] getLocationsOrderedForSidePanel() {
		return this.getLocationsOrderedForMainView();
	}

	protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views,
										  SequenceInfoModel sequenceInfoModel) {}

	protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views,
										 SequenceInfoModel sequenceInfoModel) {}

}
