/*
 * Renderer context that draws a single sequence with no user interaction. It builds a
 * DefaultSequenceEditorModel for the sequence object. During initialization it wraps a basic
 * non-interactive GUI provider together with the factory-settings provider, and then brings the
 * editor model up to its default state. Its class key doubles as the ID that other code uses to
 * look the context up.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.WrapperNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.DefaultSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.plugins.editors.graphics.FreeBasicNonInteractiveGuiProvider;

public class FreeSequenceNonInteractiveCanvasRendererContext extends
    LinearSequenceTypeNonInteractiveCanvasRendererContext<SequenceEditorModel, Sequence>
    implements SequenceCanvasRendererContext {

  /* ===========METADATA=========== */

  public static final String PLUGIN_GROUP = "free";
  private static final String CLASS_KEY = "SequenceNonInteractiveCanvasRendererContext";
  /**
   * The export plugin passes this ID to the context manager, so it must stay equal to the key the
   * context is registered under.
   */
  public static final String ID = CLASS_KEY;
  private static final String NAME = ID;
  private static final double VERSION = 1.0;

  public double getVersion() {
    return VERSION;
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public String getName() {
    return NAME;
  }

  /* ===========END OF METADATA=========== */

  @Override
  protected void initInner() {
    // The superclass step runs first, because editorModel is read right after it.
    super.initInner();
    final WrapperNonInteractiveGuiProvider guiProvider = new WrapperNonInteractiveGuiProvider(
        new FreeBasicNonInteractiveGuiProvider(this),
        new FreeSequenceEditorModelFactorySettingsProvider(editorModel));

    // The steps run in a fixed order: the model is initialized with the provider, the sub-sequence
    // info models are inserted, and only then are the defaults applied. This order lets the
    // lookups of the residue and restriction-site groups find the inserted models.
    editorModel.init(guiProvider);
    guiProvider.insertSubSequenceInfoModels(editorModel);
    guiProvider.setToFactory();
  }

  @Override
  protected SequenceEditorModel createEditorModel() {
    return new DefaultSequenceEditorModel(clcObject);
  }

}
