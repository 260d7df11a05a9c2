/*
 * Builds mouse listeners that open the consensus provider's popup menu for a given canvas and
 * indexer, by delegating to the provider passed at construction.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Manual wiring of the ConsensusInfoProvider mouse behavior when
 * ConsensusInfoProviderModel is run in an interactive environment.
 */
public class ConsensusInfoProviderInteractiveFactory implements ConsensusInfoProviderFactory {
  private final ConsensusInfoProvider infoProvider;
  public ConsensusInfoProviderInteractiveFactory(ConsensusInfoProvider infoProvider) {
    this.infoProvider = infoProvider;
  }

  @Override
  public MouseInputListener createMouseInputListener(SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer) {
    return new MouseInputAdapter() {
      @Override
      public void mouseReleased(MouseEvent event) {
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it.
        if (event.isPopupTrigger()) {
          popup(event);
        }
      }

      @Override
      public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger()) {
          popup(event);
        }
      }

      private void popup(MouseEvent event) {
        infoProvider.popup(canvasRendererContext, multiIndexer, event);
        // Consuming the event keeps later listeners from also handling the same click.
        event.consume();
      }
    };
  }
}
