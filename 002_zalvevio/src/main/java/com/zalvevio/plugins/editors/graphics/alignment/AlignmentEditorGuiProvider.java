/*
 * Adapts the shared sequence editor GUI for alignments. It defines which info-provider groups the
 * main view shows and in what order, and adds a search panel after the default groups. It also
 * supplies the factory defaults for layout, features and the alignment and residue info providers.
 * All other behaviour comes from WrapperEditorGuiProvider and the wrapped
 * SequenceEditorGuiProvider.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;

public class AlignmentEditorGuiProvider extends WrapperEditorGuiProvider {

    /**
     * Order matters: the alignment-specific group is listed before the alignment default group.
     */
    private static final InfoProviderGroupLocation[] MAIN_VIEW_LOCATIONS = {
            StaticInfoProviderGroupDefinitions.ALIGNMENT_EDITOR_SPECIAL,
            StaticInfoProviderGroupDefinitions.ALIGNMENT_EDITOR_DEFAULT};

    public AlignmentEditorGuiProvider(final SequenceEditorGuiProvider parent) {
        super(parent);
    }

    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return MAIN_VIEW_LOCATIONS;
    }

    /**
     * The search panel is added before super appends its own panels, so for any location among
     * ALL_EDITOR_DEFAULTS it comes first.
     */
    protected void appendSidePanelsAfter(final InfoProviderGroupLocation baseLocation, final List<SidePanelViewGroupSpec> panels, final SequenceInfoModel infoModel) {
        if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(baseLocation)) {
            panels.add(SidePanelViewGroupSpec.singleton(new SearchView(getEditor().getSearchModel(), getEditor().getAlphabet())));
        }
        super.appendSidePanelsAfter(baseLocation, panels, infoModel);
    }

    /**
     * super.setToFactory runs first, and the settings after it override the inherited values with
     * the alignment defaults.
     */
    public void setToFactory() {
        super.setToFactory();
        getEditor().getSearchModel().setToFactory();
        final SequenceLayoutModel layout = getEditor().getLayoutModel();
        // Wrap mode 2 with a wrap length of 60 columns.
        layout.setWrapMode(2);
        layout.setWrapLength(60);
        layout.setExpanded(true);
        final FeatureLayoutModel model = getEditor().getFeatureLayoutModel();
        // Features are hidden by default; the piled spread, next-to-sequence placement and no-name
        // mode apply once they are shown.
        model.setShowFeatures(false);
        model.setFeatureSpread(FeatureSpreadMode.PILED);
        model.setFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);
        model.setFeatureNameMode(FeatureNameMode.NONE);
        configureAlignmentInfo(getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO));
        configureResidueInfo(getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESIDUE_INFO));
    }


    /**
     * Providers are addressed by string keys, so a key that matches no provider name has no effect
     * here.
     */
    protected void configureAlignmentInfo(final SubSequenceInfoModel alignmentInfoModel) {
        alignmentInfoModel.setExpanded("ConsensusInfoProvider", true);
        alignmentInfoModel.setShowGraph("ConsensusInfoProvider", true);
        alignmentInfoModel.setExpanded("ConservationAlignmentPlotInfoFactory", true);
        alignmentInfoModel.setShowGraph("ConservationAlignmentPlotInfoFactory", true);
    }

    protected void configureResidueInfo(final SubSequenceInfoModel residueInfoModel) {
        // The same key string both selects the background colour provider and expands its
        // settings, so the two calls must use one value.
        final String colorName = "PredefinedColorSchemeInfoProvider rasmol";
        residueInfoModel.setBgColorProvider(colorName);
        residueInfoModel.setExpanded(colorName, true);
    }
}
