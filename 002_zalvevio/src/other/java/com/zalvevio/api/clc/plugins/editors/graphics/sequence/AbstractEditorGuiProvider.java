/*
 * Collects extra info providers and side panels for a sequence editor, grouped by location.
 * insertExtraInfoProviders must run first: for each main-view location it asks the
 * InfoProviderManager for that location's groups, appends every provider they create to the
 * caller's list and records them per location. insertExtraSidePanels then reads those records,
 * builds one SubSequenceInfoModel and one side panel view per group, and clears the records. The
 * group-to-submodel map serves later lookups and factory resets, and shareMap can hand it to
 * another provider. Subclasses choose the location order and can add providers or panels before
 * and after each location.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SequenceInfoView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEditorGuiProvider implements EditorGuiProvider {
    
    private final SequenceTypeEditor editor;
    /**
     * Per location, the groups that produced at least one provider, with their providers, in
     * insertion order; filled by insertExtraInfoProviders and emptied at the end of
     * insertExtraSidePanels.
     */
    private final Map<InfoProviderGroupLocation, Map<InfoProviderGroup, List<InfoProvider>>> locationToGroupToInfoProviderList;
    /**
     * Not final because shareMap replaces this field in another provider with this provider's map.
     */
    private Map<InfoProviderGroup, SubSequenceInfoModel> groupToSubSequenceInfoModel;

    public AbstractEditorGuiProvider(SequenceTypeEditor editor) {
        this.editor = editor;
        this.locationToGroupToInfoProviderList = new LinkedHashMap<InfoProviderGroupLocation, Map<InfoProviderGroup, List<InfoProvider>>>();
        this.groupToSubSequenceInfoModel = new LinkedHashMap<InfoProviderGroup, SubSequenceInfoModel>();        
    }
    
    /**
     * After this call col reads and writes the same map object as this provider, so submodels
     * registered by either are found by both lookups and reset by both setToFactory calls; col's
     * previous map is dropped.
     */
    protected void shareMap(AbstractEditorGuiProvider col) {
        col.groupToSubSequenceInfoModel = this.groupToSubSequenceInfoModel;
    }
    
    public void cleanup() {
    }
    
    protected final SequenceTypeEditor getEditor() {
        return editor;
    }

    protected final WorkbenchManager getManager() {
        return editor.getManager();
    }

    /**
     * Any alphabet type other than the protein type counts as nucleotide.
     */
    protected final boolean isNucleotide() {
        return !isProtein();
    }

    protected final boolean isProtein() {
        // The type name is compared without regard to case.
        return editor.getAlphabet().getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE);
    }
    
    public final void insertExtraInfoProviders(List<InfoProvider> infoProviders) {
        // The location array is fetched again on every iteration, so an override must return the
        // same order on each call.
        for (int i = 0; i < getLocationsOrderedForMainView().length; i++) {
            InfoProviderGroupLocation location = getLocationsOrderedForMainView()[i];
            appendInfoProvidersBefore(location, infoProviders);
            // A LinkedHashMap keeps the groups in the manager's order, which later fixes the order
            // of the side panels.
            Map<InfoProviderGroup, List<InfoProvider>> groupToInfoProviderList = new LinkedHashMap<InfoProviderGroup, List<InfoProvider>>();
            for (InfoProviderGroup group : InfoProviderManager.getInstance().getInfoProviderGroups(location)) {
                List<InfoProvider> infoProviderList = group.createInfoProviders(editor);
                // Groups that create no providers are skipped, so they get neither a record nor a
                // side panel.
                if (!infoProviderList.isEmpty()) {
                    infoProviders.addAll(infoProviderList);
                    groupToInfoProviderList.put(group, infoProviderList);
                }
            }
            locationToGroupToInfoProviderList.put(location, groupToInfoProviderList);
            appendInfoProvidersAfter(location, infoProviders);
        }
    }

    public final void insertExtraSidePanels(List<SidePanelViewGroupSpec> sidePanelViewList, SequenceInfoModel mainModel) {        
        for (int i = 0; i < getLocationsOrderedForSidePanel().length; i++) {
            InfoProviderGroupLocation location = getLocationsOrderedForSidePanel()[i];
            appendSidePanelsBefore(location, sidePanelViewList, mainModel);
           // Requires that insertExtraInfoProviders has run since the last call and covered every
           // location returned here, because the record is looked up directly and its entrySet is
           // used without a null check.
           for (Map.Entry<InfoProviderGroup, List<InfoProvider>> e : locationToGroupToInfoProviderList.get(location).entrySet()) {
                InfoProviderGroup group = e.getKey();
                SubSequenceInfoModel subModel = new SubSequenceInfoModel(mainModel, group.getName(), e.getValue());
                // Each group gets its own single-view spec wrapping a SequenceInfoView over that
                // group's submodel.
                sidePanelViewList.add(SidePanelViewGroupSpec.singleton(new
                        com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SequenceInfoView(subModel)));
                // A group seen again replaces its earlier submodel in the map.
                groupToSubSequenceInfoModel.put(group, subModel);
            }
            appendSidePanelsAfter(location, sidePanelViewList, mainModel);
        }
        locationToGroupToInfoProviderList.clear(); // Container is not needed anymore.
    }
    
    public void setToFactory() {
        // Walks the possibly shared map, so submodels built by every provider sharing it are
        // collapsed and then reset.
        for (SubSequenceInfoModel e : groupToSubSequenceInfoModel.values()) {
            e.setExpanded(false);
            e.setToFactory();
        }
    }

    protected abstract InfoProviderGroupLocation[] getLocationsOrderedForMainView();
    
    // Must not return null.
    // Return an array with the enumeration values in a given order to control
    // the order of panels and side panels. 
    protected InfoProviderGroupLocation[] getLocationsOrderedForSidePanel() {
        // By default side panels follow the same location order as the main view's info providers.
        return getLocationsOrderedForMainView();
    }

    /**
     * Hook run for each location before its groups' providers are appended; the default adds
     * nothing.
     */
    protected void appendInfoProvidersBefore(InfoProviderGroupLocation location, List<InfoProvider> infoProviders) {
    }

    /**
     * Hook run for each location after its groups' providers are appended; the default adds
     * nothing.
     */
    protected void appendInfoProvidersAfter(InfoProviderGroupLocation location, List<InfoProvider> infoProviders) {
    }
    
    /**
     * Hook run for each side-panel location before its group panels are added; the default adds
     * nothing.
     */
    protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> sidePanelViewList, SequenceInfoModel mainModel) {
    }
    
    /**
     * Hook run for each side-panel location after its group panels are added; the default adds
     * nothing.
     */
    protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> sidePanelViewList, SequenceInfoModel mainModel) {
    }
    
    public final SubSequenceInfoModel getSubSequenceInfoModel(InfoProviderGroup group) {
        // Null when the group has no submodel, for example before insertExtraSidePanels or when
        // the group created no providers.
        return groupToSubSequenceInfoModel.get(group);
    }
    
    public final InfoProvider getInfoProvider(InfoProviderGroup group, String key) {
        SubSequenceInfoModel subModel = getSubSequenceInfoModel(group);
        // With no submodel for the group there is nothing to search, so null is returned;
        // otherwise the key lookup is left to the submodel.
        if (subModel == null) return null;
        return subModel.getDataProvider(key);
    }
}
