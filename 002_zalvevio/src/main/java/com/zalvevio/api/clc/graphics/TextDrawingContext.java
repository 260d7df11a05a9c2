package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;

/**
 * The context for drawing of text. Supplies a {@link TextLayoutModel}. 
 */

public interface TextDrawingContext extends DrawingContext{
	
	public TextLayoutModel getTextLayoutModel();

}
