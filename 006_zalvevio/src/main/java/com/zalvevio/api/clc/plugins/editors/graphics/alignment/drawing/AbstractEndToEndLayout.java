package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

/** Meeting ground for line wrapped and sequential alignment layouts. 
 */
abstract class AbstractEndToEndLayout implements EndToEndLayout {
	
}
