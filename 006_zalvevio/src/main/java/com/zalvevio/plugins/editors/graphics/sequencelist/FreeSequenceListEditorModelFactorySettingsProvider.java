/*
 * Resets a sequence list editor model to factory settings. Search is reset, layout switches to no
 * spacing and expanded, and restriction site info is reset when the GUI provider has such a model.
 * Feature names are hidden when any of the first few sequences carries many features of the shown
 * types. The model is fixed at construction and must be a SequenceListEditorModel.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Set;

public class FreeSequenceListEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {

    /**
     * Narrowed once in the constructor so the list-specific accessors need no cast later.
     */
    protected final SequenceListEditorModel editorModel;

    public FreeSequenceListEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel) {
        // A null model fails this check too, since instanceof is false for null.
        if (!(editorModel instanceof SequenceListEditorModel)) {
            throw new IllegalArgumentException("This class only supports editor models of type " + SequenceListEditorModel.class.getSimpleName());
        }
        this.editorModel = (SequenceListEditorModel) editorModel;
    }

    @Override
    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        editorModel.getSearchModel().setToFactory();
        editorModel.getLayoutModel().setSpacingMode(SpacingMode.NO_SPACING);
        editorModel.getLayoutModel().setExpanded(true);

        final SubSequenceInfoModel restrictionSiteInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
        // The GUI provider may have no restriction site model, and then this reset is skipped.
        if (restrictionSiteInfoModel != null) {
            restrictionSiteInfoModel.setToFactory();
        }
        // Hide feature names if one of the first sequences has many features
        final SequenceList list = editorModel.getSequenceList();
        final Set<String> featureTypes = editorModel.getFeatureShowModel().getTypes();
        // At most the first 10 sequences are checked; an empty list checks none and leaves the
        // name mode as it was.
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            final Sequence s = list.getSequence(i);
            // Counts shown-type features from 0 to the sequence length; 101 or more hides names
            // for the whole editor and ends the scan, while exactly 100 does not.
            if (100 < s.getFeatureCount(featureTypes, 0, s.getLength())) {
                editorModel.getFeatureLayoutModel().setFeatureNameMode(FeatureNameMode.NONE);
                break;
            }
        }
    }
}
