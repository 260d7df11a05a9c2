/*
 * Declares a group of info provider prototypes with an id, a name, a location and exclusion
 * filters. createInfoProviders turns the prototypes into providers for one renderer context.
 * Prototypes can be added at a chosen position.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

import java.util.List;

public interface InfoProviderGroup {
	public List<InfoProvider> createInfoProviders(SequenceTypeCanvasRendererContext canvasRendererContext);
	public void addInfoProviderPrototype(InfoProvider infoProviderPrototype);
	public void addInfoProviderPrototype(int index, InfoProvider infoProviderPrototype); // index is used to position infoProvider
	public String getID();
	public String getName();
	public InfoProviderGroupLocation getLocation();
	public void addLocation(InfoProviderGroupLocation location);
	public void addFilter(InfoProviderGroupFilter filter);
	public int getSize();
}
