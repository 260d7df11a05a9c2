/*
 * Marker type for the gene cloning editor model.
 */
package com.zalvevio.gene.editors.cloning;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningEditorModel;

public interface GeneCloningEditorModel extends
        CloningEditorModel {
}
