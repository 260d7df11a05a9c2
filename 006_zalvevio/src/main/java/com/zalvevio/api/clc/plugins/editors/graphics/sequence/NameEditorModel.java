package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;

/**
 * Model for editors to annotate with a name e.g. a linear sequence or sequence list
 */
public interface NameEditorModel extends GraphicsEditorModel {

// -----------------------------------------------------------------
// GetMethods
// -----------------------------------------------------------------
	TextLayoutModel getTextLayoutModel();
}
