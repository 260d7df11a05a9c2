/*
 * Abstract base for the action that opens a sequence graph in a new view. setInfo supplies the
 * indexer and plot info model that subclasses work from, and the action reports a fixed class key,
 * name and version 1.0, with no icon.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProviderModel;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ExportSequenceGraphAction extends DefaultClcAction {

	private static final long serialVersionUID = 2439866563475676913L;
	
	/**
	 * Both fields stay null until setInfo is called. The indexer is stored exactly as passed.
	 */
	protected BasicIndexer basicIndexer = null;
	protected SequencePlotInfoProviderModel graphInfo = null;
	
	
	public void setInfo(BasicIndexer basicIndexer, SequencePlotInfoProviderModel graphInfo) {
		this.basicIndexer = basicIndexer;
		this.graphInfo = graphInfo;
	}

	
	@Override
	public double getVersion() {
		return 1.0;
	}
	
	
	@Override
	public String getClassKey() {
		return "ExportSequenceGraphAction";
	}


	@Override
	public String getName() {
		return "Open Graph in New View";
	}
	

	@Override
	public ClcIcon createIcon() {
		return null;
	}

}
