package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

/**
	Enum to define the modes
	when adjusting and using the
	font-size setting in the graphics section
*/
public enum FontSizeMode {
	//The font size should zoom together with the image
	ZOOM,
	//The font size should not zoom together with the image, but rather stay fixed
	DONT_ZOOM
}
