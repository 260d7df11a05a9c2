/*
 * Model side of a graph: default visibility and show/hide notification.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface GraphInfoProviderModel extends  InfoProviderModel
{

	boolean showGraphByDefault();
	
	void showGraphChanged(boolean show);
	
}
