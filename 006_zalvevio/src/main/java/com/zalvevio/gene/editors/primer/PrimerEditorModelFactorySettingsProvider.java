/*
 * Applies default display settings for a primer sequence editor on top of the general sequence
 * defaults, and accepts only primer editor models. After the inherited settings, it expands the
 * primer side panel. When the GUI provider has a primer info group, it also expands that group and
 * shows the primer info graph.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.gene.editors.sequence.GeneSequenceEditorModelFactorySettingsProvider;

public class PrimerEditorModelFactorySettingsProvider extends GeneSequenceEditorModelFactorySettingsProvider {

   private final PrimerEditorModel primerEditorModel;

   public PrimerEditorModelFactorySettingsProvider(SequenceTypeEditorModel model) {
      super(model);
      if (!(model instanceof PrimerEditorModel)) {
         throw new IllegalArgumentException("This class only supports editor models of type PrimerEditorModel");
      }
      primerEditorModel = (PrimerEditorModel) model;
   }

   @Override
   public void setToFactory(CanvasRendererGuiProvider guiProvider) {
      super.setToFactory(guiProvider);

      primerEditorModel.getPrimerSidePanelModel().setExpanded(true);

      SubSequenceInfoModel primerInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.PRIMER_INFO);
      // A null model for the primer info group means those settings are skipped rather than
      // throwing.
      if (primerInfoModel != null) { // just to make sure
         primerInfoModel.setExpanded(true);
         primerInfoModel.setShowGraph("PrimerInfoProvider", true);
      }
   }

}
