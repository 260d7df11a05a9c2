/*
 * Lets one provider decorate another AbstractEditorGuiProvider: it is built for the wrapped
 * provider's editor, shares that provider's map, and forwards the info-provider and side-panel
 * append hooks, cleanup and factory reset to it. Subclasses override the hooks they want to change
 * and can still reach the wrapped behaviour through wrappedProvider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;

import java.util.List;

/**
 * Abstract base class for providers that wrap another provider, sharing its
 * map and delegating to it.
 */
public abstract class WrapperEditorGuiProvider extends AbstractEditorGuiProvider {
    protected AbstractEditorGuiProvider wrappedProvider;

    public WrapperEditorGuiProvider(AbstractEditorGuiProvider wrappedProvider) {
        super(wrappedProvider.getEditor());
        this.wrappedProvider = wrappedProvider;
        this.shareMap(wrappedProvider);
    }

    /// NO CLEANUP OF SHARED MAP/SETTINGS ///

    @Override
    public void cleanup() {
        // Delegates cleanup entirely to the wrapped provider and does not call super.cleanup.
        wrappedProvider.cleanup();
    }

    @Override
    protected void appendInfoProvidersBefore(InfoProviderGroupLocation infoLocation, List<InfoProvider> leafInfoProviders) {
        // Each append hook passes the caller's list straight through, so the wrapped provider's
        // entries are added into that same list.
        wrappedProvider.appendInfoProvidersBefore(infoLocation, leafInfoProviders);
    }

    @Override
    protected void appendInfoProvidersAfter(InfoProviderGroupLocation infoLocation, List<InfoProvider> leafInfoProviders) {
        wrappedProvider.appendInfoProvidersAfter(infoLocation, leafInfoProviders);
    }

    @Override
    protected void appendSidePanelsBefore(InfoProviderGroupLocation sidePanelLocation, List<SidePanelViewGroupSpec> sidePanelViewGroups, SequenceInfoModel sequenceInfoModel) {
        wrappedProvider.appendSidePanelsBefore(sidePanelLocation, sidePanelViewGroups, sequenceInfoModel);
    }

    @Override
    protected void appendSidePanelsAfter(InfoProviderGroupLocation sidePanelLocation, List<SidePanelViewGroupSpec> sidePanelViewGroups, SequenceInfoModel sequenceInfoModel) {
        wrappedProvider.appendSidePanelsAfter(sidePanelLocation, sidePanelViewGroups, sequenceInfoModel);
    }

    @Override
    public void setToFactory() {
        // Resets this provider's own state first, then the wrapped provider's, so both return to
        // factory settings.
        super.setToFactory();
        wrappedProvider.setToFactory();
    }
}
