/*
 * Alignment editor model with primer support that narrows the engine getter to the alignment
 * engine.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;

public interface PrimerAlignmentEditorModel extends AlignmentEditorModel, PrimerEditorCommonModel {

    PrimerAlignmentEngine getPrimerEngine();
}
