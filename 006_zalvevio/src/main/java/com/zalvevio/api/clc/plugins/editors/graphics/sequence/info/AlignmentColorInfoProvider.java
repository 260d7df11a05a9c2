package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

/** An info provider of colors for an alignment */
public interface AlignmentColorInfoProvider extends ColorInfoProvider
{

	/**
	 * Narrows the return type to the alignment color model, so no cast is needed.
	 */
	@Override
	AlignmentColorInfoProviderModel getInfoProviderModel();
}
