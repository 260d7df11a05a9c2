package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;

/**
 * A node that holds all track nodes and handles track selection by mouse.
 */
public abstract class AbstractChromosomeNode extends SequentialChildNode {

  /**
   * @param config The necessary configuration
   * @param editorModel The {@link TrackEditorModel} used to present the tracks in this editing canvas
   */
  public AbstractChromosomeNode(final RendererConfiguration config, final TrackEditorModel editorModel) {
    // The letter and line providers are read once here; later changes to what the configuration
    // returns do not reach this node.
    super(config.getLetterPositionProvider(), config.getLinePositionProvider());

    // The selection listener is wrapped in the active context's auto-pan decoration before
    // registration, so mouse events reach it through that wrapper.
    addMouseInputListener(editorModel.getActiveRenderingContext().decorateWithAutoPan(
        new TrackSelectionMouseInputListener(this, editorModel)));
  }

  /**
   * Force laying out the nodes of a chromosome
   */
  public abstract void doLayout();

  /**
   * Report the vertical position ranges for a specific region.
   * @param start The start position
   * @param end The end position
   * @param extendWhenZeroHeight The height used when there is no track content
   * @return The possibly empty vertical position ranges
   * @see #doLayout()
   */
  public abstract double[] getVerticalPositionRanges(double start, double end, double extendWhenZeroHeight);
}
