/*
 * Contract for adding extra info providers and side panels to a sequence editor and for looking up
 * and resetting them by group. In the implementation shown, insertExtraInfoProviders must run
 * before insertExtraSidePanels, and the lookups return null for groups without a side panel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;

import java.util.List;

public interface EditorGuiProvider extends Cleanupable {
    public SubSequenceInfoModel getSubSequenceInfoModel(InfoProviderGroup group);
    public InfoProvider getInfoProvider(InfoProviderGroup group, String key);
    
    public void insertExtraInfoProviders(List<InfoProvider> infoProviders);
    public void insertExtraSidePanels(List<SidePanelViewGroupSpec> sidePanelViewList, SequenceInfoModel mainModel);
    public void setToFactory();
    
}
