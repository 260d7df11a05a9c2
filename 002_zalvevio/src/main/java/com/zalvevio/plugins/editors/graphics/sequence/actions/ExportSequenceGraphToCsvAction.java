/*
 * Abstract base for exporting a sequence graph to a comma-separated file, with a fixed name, class
 * key, version 1 and a null icon. setProviders keeps indexer.getConcurrentInstance() instead of
 * the BasicIndexer passed in, so it needs a non-null indexer. The plot info provider is stored as
 * given.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * 
 * Action for exporting a sequence graph to a comma-separated file.
 * 
 * 
 */
public abstract class ExportSequenceGraphToCsvAction extends DefaultClcAction {

	private static final long serialVersionUID = 2522722040679059159L;

	public static final int UNOBFUSCATED = 0;

	protected BasicIndexer sequenceIndexer = null;
	protected SequencePlotInfoProvider plotInfoProvider = null;

	public void setProviders( BasicIndexer indexer, SequencePlotInfoProvider plotInfoProvider ) {
		sequenceIndexer = indexer.getConcurrentInstance();
		this.plotInfoProvider = plotInfoProvider;
	}

	@Override
	public double getVersion() {
		return 1;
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
