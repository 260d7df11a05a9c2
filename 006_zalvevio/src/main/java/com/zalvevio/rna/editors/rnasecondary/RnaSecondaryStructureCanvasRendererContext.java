/*
 * Canvas renderer context for RNA secondary-structure views, exposing the active drawing
 * structure; the info-provider filters test contexts against this type.
 */
package com.zalvevio.rna.editors.rnasecondary;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;

public interface RnaSecondaryStructureCanvasRendererContext extends SequenceTypeCanvasRendererContext {

    /**
     * Return the active drawing structure.
     *
     * @return drawing structure
     */
    RnaSecondaryStructure getDrawingStructure();
}
