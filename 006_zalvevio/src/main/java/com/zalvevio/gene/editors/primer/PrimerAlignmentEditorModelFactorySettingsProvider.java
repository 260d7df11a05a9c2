/*
 * Applies the default display settings for a primer alignment editor on top of the general
 * alignment defaults. The constructor accepts only models that implement the primer alignment
 * model. setToFactory then also turns on the layout mark and expands the primer side panel.
 * Alignment info settings turn on majority colouring and the consensus and logo graphs, while
 * residue info settings are left unchanged.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.gene.editors.alignment.GeneAlignmentEditorModelFactorySettingsProvider;

public class PrimerAlignmentEditorModelFactorySettingsProvider extends GeneAlignmentEditorModelFactorySettingsProvider {

   private final PrimerAlignmentEditorModel primerAlignmentEditorModel;


   public PrimerAlignmentEditorModelFactorySettingsProvider( SequenceTypeEditorModel model, InfoProviderGroup alignInfoGroup, InfoProviderGroup residInfoGroup ) {
      super( model, alignInfoGroup, residInfoGroup );
      // The superclass constructor has already run when this check rejects a model of another type
      // with IllegalArgumentException.
      if( !( model instanceof PrimerAlignmentEditorModel ) ) {
         throw new IllegalArgumentException( "This class only supports editor models of type PrimerAlignmentEditorModel" );
      }
      primerAlignmentEditorModel = (PrimerAlignmentEditorModel) model;

   }

   @Override
   public void setToFactory( CanvasRendererGuiProvider guiProvider ) {
      super.setToFactory( guiProvider );
      primerAlignmentEditorModel.getLayoutModel().setShowMark( true );
      primerAlignmentEditorModel.getPrimerSidePanelModel().setExpanded( true );
   }

   @Override
   protected void setAlignmentInfoModelToFactory( SubSequenceInfoModel alignModel ) {
      alignModel.setExpanded( true );
      // The same provider is expanded and also set as the background colour provider, so it drives
      // the background colouring.
      alignModel.setExpanded( "NotMajorityColorInfoProvider", true );
      alignModel.setBgColorProvider( "NotMajorityColorInfoProvider" );
      alignModel.setExpanded( "ConsensusInfoProvider", true );
      alignModel.setShowGraph( "ConsensusInfoProvider", true );
      alignModel.setExpanded( "LogoInfoProvider", true );
      alignModel.setShowGraph( "LogoInfoProvider", true );
   }

   @Override
   protected void setResidueInfoModelToFactory( SubSequenceInfoModel residueInfoModel ) {
   }

}
