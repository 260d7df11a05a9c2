/*
 * Info provider that supplies a line color component and a line color model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.awt.Component;

public interface LineColorInfoProvider extends InfoProvider {
	Component getLineColorComponent();
	public LineColorInfoProviderModel getInfoProviderModel();
}
