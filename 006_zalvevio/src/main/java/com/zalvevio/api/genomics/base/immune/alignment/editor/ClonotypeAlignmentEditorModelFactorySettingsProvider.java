/*
 * Applies the default side-panel settings to a clonotype alignment editor model. A static map
 * gives fixed colors to the V, D, J and C segment symbols and to "CDR", and the same map decides
 * which feature types are shown by default. setToFactory switches reads to packed, tall stacking,
 * hides feature arrows, colors each mapped feature type, picks the feature show state, and then
 * collapses the panels returned by getNonClonotypeModels. Subclasses can override getDefaultColor
 * and isDefaultSelected to change colors or default visibility.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClonotypeAlignmentEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {
    private final ClonotypeAlignmentEditorModel editorModel;
    /**
     * Any feature type missing from this map gets no default color and is hidden by default.
     */
    private static final Map<String, Color> FEATURE_TYPE_TO_COLOR = new HashMap<>();
    static {
        SequenceClusterFromAlignmentsFeatureTypes.assertSegmentIdTypesAreSegmentTypeSymbol();
        FEATURE_TYPE_TO_COLOR.put(SegmentType.V.getSymbol(), new Color(99, 65, 154));
        FEATURE_TYPE_TO_COLOR.put(SegmentType.D.getSymbol(), new Color(57, 181, 74));
        FEATURE_TYPE_TO_COLOR.put(SegmentType.J.getSymbol(), new Color(245, 238, 49));
        FEATURE_TYPE_TO_COLOR.put(SegmentType.C.getSymbol(), new Color(0, 174, 239));
        FEATURE_TYPE_TO_COLOR.put("CDR", new Color(237, 33, 124));
    }

    public ClonotypeAlignmentEditorModelFactorySettingsProvider(ClonotypeAlignmentEditorModel editorModel) {
        this.editorModel = editorModel;
    }

    /**
     * Returns the default color for the given feature type, or null if the default color should be the alignment editor default.
     */
    protected Color getDefaultColor(String featureType) {
        return FEATURE_TYPE_TO_COLOR.get(featureType);
    }

    /**
     * Returns true if the given feature type by default should be shown in the editor.
     */
    protected boolean isDefaultSelected(String featureType) {
        return FEATURE_TYPE_TO_COLOR.containsKey(featureType);
    }

    @Override
    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        AssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
        assemblyModel.setCompactness(CompactnessMode.PACKED);
        assemblyModel.setPackedHeight(AssemblySidePanelModel.PackedHeights.TALL);

        FeatureLayoutModel featureLayoutModel = editorModel.getFeatureLayoutModel();
        featureLayoutModel.setShowArrows(false);

        FeatureShowModel featureShowModel = editorModel.getFeatureShowModel();
        Collection<String> featureTypes = editorModel.getFeatureTypes();

        for (String featureType: featureTypes) {
            Color color = getDefaultColor(featureType);
            // Only mapped types are recolored; any other type keeps the color the show model
            // already has.
            if(color != null) {
                featureShowModel.setColor(featureType, color);
            }
        }

        // Both flags start true and each feature type clears one of them, so an empty type list
        // leaves both true and takes the show-all branch.
        boolean selectAll = true;
        boolean deselectAll = true;
        for (String featureType : featureTypes) {
            if(isDefaultSelected(featureType)) {
                deselectAll = false;
            } else {
                selectAll = false;
            }
        }

        // With V, J and CDR, all mapped, selectAll stays true and everything is shown; with V and
        // an unmapped type X, both flags clear and the per-type branch shows V and hides X.
        if(selectAll) {
            featureShowModel.setShowAll();
        } else if(deselectAll) {
            featureShowModel.setShowNone();
        } else {
            for (String featureType : featureTypes) {
                if (isDefaultSelected(featureType)) {
                    featureShowModel.setShouldShow(featureType, true);
                } else {
                    featureShowModel.setShouldShow(featureType, false);
                }
            }
        }

        collapseNonClonotypeModels(editorModel);
    }

    public static void collapseNonClonotypeModels(ClonotypeAlignmentEditorModel editorModel) {
        // Only the models from getNonClonotypeModels are collapsed; null entries were already
        // removed there.
        for (SidePanelModel model: editorModel.getNonClonotypeModels()) {
            model.setExpanded(false);
        }
    }

}
