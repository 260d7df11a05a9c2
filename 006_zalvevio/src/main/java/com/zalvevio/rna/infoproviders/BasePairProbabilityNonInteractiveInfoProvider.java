/*
 * Wraps a BasePairProbabilityInfoProviderModel as a non-interactive color info provider. Cloning
 * for a renderer context clones the model against that context's editor model and wraps the result
 * in a new provider, so each clone carries its own editor binding.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AbstractColorNonInteractiveInfoProvider;

/**
 * Creates the non-interactive base pair probability info provider
 */
public class BasePairProbabilityNonInteractiveInfoProvider extends AbstractColorNonInteractiveInfoProvider<BasePairProbabilityInfoProviderModel>
  implements SequenceColorInfoProvider
{
  /**
   * @param model
   *          the model holding the settings of this info provider
   */
  public BasePairProbabilityNonInteractiveInfoProvider(BasePairProbabilityInfoProviderModel model)
  {
    super(model);
  }

  @Override
  public InfoProvider createClone(final SequenceTypeCanvasRendererContext canvasRendererContext)
  {
    final BasePairProbabilityInfoProviderModel modelClone = infoProviderModel
        .createClone((canvasRendererContext.getEditorModel()));
    // A null model clone means the context's editor is not an RNA secondary structure editor, so
    // no provider is created for it.
    if (modelClone == null)
    {
      return null;
    }
    else
    {
      return new BasePairProbabilityNonInteractiveInfoProvider(modelClone);
    }
  }
}
