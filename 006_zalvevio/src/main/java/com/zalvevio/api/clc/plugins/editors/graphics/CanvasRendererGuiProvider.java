package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;

import java.util.List;

/**
 * Interface that should be implemented for providing gui components 
 * (not just graph nodes) for a canvas renderer
 * <p>
 *
 */
//------------------------------------------------------------------------
public interface CanvasRendererGuiProvider
//------------------------------------------------------------------------
{
    /**
     * Applies the settings of this GuiProvider to the factory
     */
    public void setToFactory();
    
    /**
     * 
     * @param group
     * @return the sub sequence info model for the given group
     */
    public SubSequenceInfoModel getSubSequenceInfoModel(InfoProviderGroup group);
    
    /**
     * Returns a named {@code InfoProvider} for the given {@code InfoProviderGroup}
     * @param infoProviderGroup
     * @param propertyName
     * @return the {@code InfoProvider} for an
     * info provider group by name
     */
    public InfoProvider getInfoProvider(InfoProviderGroup infoProviderGroup, String propertyName);

    /** 
     * Inserts additional info providers
     * @param infoProviders
     */
    //------------------------------------------------------------------------
    public void insertExtraInfoProviders(final List<InfoProvider> infoProviders);
    //------------------------------------------------------------------------
}
