package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

import java.awt.Component;

public interface InfoProvider
{

	/**
	 * Prototypes create per-context clones. getId links the clones back to their prototype, and
	 * the group filters compare these ids.
	 */
	InfoProvider createClone(SequenceTypeCanvasRendererContext context);

	String getName();

	String getToolTipText();

	Component getComponent();

	/**
	 * Gets the type id of this prototype info provider (to let the framework
	 * find the correct clones)
	 * 
	 * @return the type id of this info provider
	 */
	String getId();

	InfoProviderModel getInfoProviderModel();

}
