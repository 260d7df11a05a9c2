/*
 * Provides the canvas renderer GUI provider used where no interactive side-panel components are
 * wanted. It narrows the main-view locations to the single non-interactive location.
 * insertSubSequenceInfoModels turns the info provider groups registered for those locations into
 * side-panel sub-models on the editor model, recording each group's model in the inherited group
 * map. It then empties the location map.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractCanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;

import java.util.List;
import java.util.Map;

/**
 * Superclass for {@code CanvasRendererGuiProvider} implementations in 
 * contexts where no interactive components (knobs etc.) are required
 * <p>
 *
 */
//------------------------------------------------------------------------
public abstract class AbstractNonInteractiveGuiProvider extends AbstractCanvasRendererGuiProvider
//------------------------------------------------------------------------
{

    //------------------------------------------------------------------------
    public AbstractNonInteractiveGuiProvider(
            SequenceTypeCanvasRendererContext canvasRendererContext,
            EditorModelFactorySettingsProvider factorySettingsProvider)
    //------------------------------------------------------------------------
    {
        super(canvasRendererContext, factorySettingsProvider);
    }
 
    //------------------------------------------------------------------------
    public final void insertSubSequenceInfoModels(SequenceTypeEditorModel editorModel)
    //------------------------------------------------------------------------
    {
        // Every sub-model shares the editor's sequence info model and is appended to the editor's
        // own list, so entries already in that list are kept.
        final SequenceInfoModel sequenceInfoModel = editorModel.getSequenceInfoModel();
        final List<SubSequenceInfoModel> subSequenceInfoModels = editorModel.getSubSequenceInfoModels();
        
        // With the default locations this loop runs once, for ALL_NON_INTERACTIVE; a subclass
        // override of getLocationsOrderedForMainView changes both which groups are read and the
        // order of the resulting sub-models.
        for(int i = 0; i < getLocationsOrderedForMainView().length; i++)
        {
            final InfoProviderGroupLocation location = getLocationsOrderedForMainView()[i];
            // The clear at the end of this method leaves the map empty, so the lookup only finds
            // groups on the first call for a given provider.
            final Map<InfoProviderGroup, List<InfoProvider>> groupToInfoProviderList = 
                        locationToGroupToInfoProviderList.get(location);
            
            for(Map.Entry<InfoProviderGroup, List<InfoProvider>> entry : groupToInfoProviderList.entrySet())
            {
                final InfoProviderGroup group = entry.getKey();
                
                // One sub-model per group, labelled with the group name and holding that group's
                // provider list; the group map then resolves the group to this model, and a group
                // met twice maps to the later one.
                final SubSequenceInfoModel model = new SubSequenceInfoModel(
                        sequenceInfoModel, group.getName(), entry.getValue()); 
                subSequenceInfoModels.add(model);
                
                groupToSubSequenceInfoModel.put(group, model);
            }
        }
        // we no longer need this map
        locationToGroupToInfoProviderList.clear();
    }
    
    /**
     * Not final, unlike insertSubSequenceInfoModels, so subclasses may list other locations; a
     * fresh array is built on every call.
     */
    @Override
    //------------------------------------------------------------------------
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView()
    //------------------------------------------------------------------------
    {
        return new InfoProviderGroupLocation[]{StaticInfoProviderGroupDefinitions.ALL_NON_INTERACTIVE};
    }
}
