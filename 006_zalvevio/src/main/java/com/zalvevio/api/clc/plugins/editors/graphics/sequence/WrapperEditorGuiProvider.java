/*
 * Forwards the info-provider, side-panel and main-view location hooks of AbstractEditorGuiProvider
 * to a wrapped provider, while giving the superclass its own factory settings provider. The
 * constructor takes the editor from the wrapped provider, so both providers serve the same editor,
 * and then calls shareMap with the wrapped provider. cleanup is passed only to the wrapped
 * provider. setToFactory resets the wrapped provider first and then runs the inherited reset on
 * this instance.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;

import java.util.List;

public class WrapperEditorGuiProvider extends AbstractEditorGuiProvider {

    protected AbstractEditorGuiProvider wrappedProvider;

    public WrapperEditorGuiProvider(AbstractEditorGuiProvider wrappedProvider, EditorModelFactorySettingsProvider factorySettingsProvider) {
        // The super call must come first in a Java constructor, so the editor is read from the
        // wrapped provider before the field is assigned.
        super(wrappedProvider.getEditor(), factorySettingsProvider);
        this.wrappedProvider = wrappedProvider;
        shareMap(wrappedProvider);
    }

    @Override
    public void cleanup() {
        // Only the wrapped provider is cleaned up; the inherited cleanup is not called.
        wrappedProvider.cleanup();
    }

    @Override
    protected void appendInfoProvidersBefore(InfoProviderGroupLocation location, List<InfoProvider> infoProviders) {
        wrappedProvider.appendInfoProvidersBefore(location, infoProviders);
    }

    @Override
    protected void appendInfoProvidersAfter(InfoProviderGroupLocation location, List<InfoProvider> infoProviders) {
        wrappedProvider.appendInfoProvidersAfter(location, infoProviders);
    }

    @Override
    protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        wrappedProvider.appendSidePanelsBefore(location, views, sequenceInfoModel);
    }

    @Override
    protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        wrappedProvider.appendSidePanelsAfter(location, views, sequenceInfoModel);
    }

	@Override
	protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
		return wrappedProvider.getLocationsOrderedForMainView();
	}

	@Override
	public void setToFactory() {
		wrappedProvider.setToFactory();
		// Runs after the wrapped reset, so this instance's inherited reset is always the last
		// step.
		super.setToFactory();
	}
}
