/*
 * Sequence rendering context for primer editors that exposes the primer editor model and the
 * sequence, and offers a recalc hook.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface PrimerCanvasRendererContext extends SequenceCanvasRendererContext {

    PrimerEditorModel getEditorModel();

    void recalc();

    Sequence getSequence();

}
