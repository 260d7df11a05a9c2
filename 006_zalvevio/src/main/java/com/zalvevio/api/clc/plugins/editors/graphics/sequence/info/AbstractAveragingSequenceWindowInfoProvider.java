/*
 * Base for sequence window providers whose model scores a position by averaging per-residue values
 * over a window.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AbstractAveragingSequenceWindowInfoProvider<T extends AbstractAveragingSequenceWindowInfoProviderModel> extends AbstractSequenceWindowInfoProvider<T> {

	public AbstractAveragingSequenceWindowInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		super(manager, infoProviderModel);
	}
	
}
