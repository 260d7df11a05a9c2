package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

/**
 * If any one filter of a group returns true, that prototype is dropped from the created providers.
 */
public interface InfoProviderGroupFilter {
	/**
	 * @return true if the filter should exclude infoProvider
	 */
	public boolean excludeInfoProvider(InfoProvider infoProvider, SequenceTypeCanvasRendererContext context);
}
