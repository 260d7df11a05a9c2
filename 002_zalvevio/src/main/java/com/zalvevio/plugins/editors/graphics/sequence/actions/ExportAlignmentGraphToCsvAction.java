/*
 * Abstract base for an action that exports alignment graphs to a comma-separated file, with a
 * fixed name, class key, version 1 and no icon. Unlike the view action, setProviders stores
 * indexer.getConcurrentInstance() rather than the indexer passed in, so a null indexer fails
 * there. Both fields stay null until setProviders runs.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * 
 * Action for exporting alignment graphs to a comma-separated file.
 * 
 */
public abstract class ExportAlignmentGraphToCsvAction extends DefaultClcAction {

	private static final long serialVersionUID = 552930871982292464L;

	public static final int UNOBFUSCATED = 0;

	protected MultiIndexer indexer = null;
	protected AbstractAlignmentPlotInfoProvider plotInfoProvider = null;

	public void setProviders( MultiIndexer indexer, AbstractAlignmentPlotInfoProvider plotInfoProvider ) {
		this.indexer = indexer.getConcurrentInstance();
		this.plotInfoProvider = plotInfoProvider;
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "ExportAlignmentGraphToCsvAction";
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
