/*
 * Abstract base for the action that exports a sequence graph to a comma-separated file. setInfo
 * stores the plot info model together with the indexer's concurrent instance. The class key,
 * display name, version 1.0 and null icon are all fixed.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProviderModel;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ExportSequenceGraphToCsvAction extends DefaultClcAction {

	private static final long serialVersionUID = 2522722040679059159L;

	protected BasicIndexer basicIndexer = null;
	protected SequencePlotInfoProviderModel graphInfo = null;
	
	
	public void setInfo(BasicIndexer basicIndexer, SequencePlotInfoProviderModel graphInfo) {
		// getConcurrentInstance is called on the argument directly, so a null indexer throws here.
		// The new-view export base, by contrast, stores its indexer unchanged.
		this.basicIndexer = basicIndexer.getConcurrentInstance();
		this.graphInfo = graphInfo;
	}
	
	
	@Override
	public double getVersion() {
		return 1.0;
	}
	
	
	@Override
	public String getClassKey() {
		return "ExportSequenceGraphToCsvAction";
	}


	@Override
	public String getName() {
		return "Export Graph to Comma-separated File";
	}
	
	
	@Override
	public ClcIcon createIcon() {
		return null;
	}
	
	
}
