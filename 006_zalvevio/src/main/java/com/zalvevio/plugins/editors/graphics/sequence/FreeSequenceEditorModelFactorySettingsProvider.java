/*
 * Applies the default view settings to a sequence editor model. When a GUI provider is passed in,
 * it resets the search model, makes the layout expanded with no spacing and shows variation and
 * insertion features. It then sets up the residue-info and restriction-site sub-sequence info
 * models, but only those the provider actually returns. The constructor accepts only a
 * SequenceEditorModel, so the defaults are always applied to that concrete model type.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

public class FreeSequenceEditorModelFactorySettingsProvider
    implements EditorModelFactorySettingsProvider {

  /**
   * Holds the model narrowed to SequenceEditorModel so that setToFactory can reach its search,
   * layout and feature-show models without casting.
   */
  private final SequenceEditorModel editorModel;

  /**
   * @param editorModel the {@link SequenceTypeEditorModel} of the current environment
   */
  public FreeSequenceEditorModelFactorySettingsProvider(
      SequenceTypeEditorModel editorModel) {
    // A null argument also fails this instanceof test, so null is rejected with the same
    // IllegalArgumentException as a model of the wrong type.
    if (!(editorModel instanceof SequenceEditorModel)) {
      throw new IllegalArgumentException(
          "This class only supports editor models of type SequenceEditorModel");
    }
    this.editorModel = (SequenceEditorModel) editorModel;
  }

  /*
   * @see com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider#setToFactory(com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider)
   */
  @Override
  public void setToFactory(CanvasRendererGuiProvider guiProvider) {

    editorModel.getSearchModel().setToFactory();

    // Layout
    final SequenceLayoutModel layoutModel = editorModel.getLayoutModel();
    layoutModel.setExpanded(true);
    layoutModel.setSpacingMode(SpacingMode.NO_SPACING);

    // Features feature show
    final FeatureShowModel featureShowModel = editorModel.getFeatureShowModel();
    featureShowModel.setShouldShow(FeatureTypes.VARIATION, true);
    featureShowModel.setShouldShow(FeatureTypes.INSERTION, true);

    // The provider may have no model for a group and return null; in that case the group is
    // skipped instead of failing the reset.
    SubSequenceInfoModel ssim = guiProvider
        .getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESIDUE_INFO);
    if (ssim != null) {
      // The provider key is used for both the expanded state and the foreground colour, so that
      // one provider is expanded and also colours the residues.
      ssim.setExpanded("DisableInfoProvider", true);
      ssim.setFgColorProvider("DisableInfoProvider");
    }

    // Restriction site info
    ssim = guiProvider.getSubSequenceInfoModel(
        StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
    if (ssim != null) {
      ssim.setToFactory();
    }

  }
}
