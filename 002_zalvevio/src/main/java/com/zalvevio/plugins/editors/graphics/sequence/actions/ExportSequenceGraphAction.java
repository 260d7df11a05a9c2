/*
 * Abstract base for an action that opens a sequence graph in a new view, with a fixed name, class
 * key, version 1 and a null icon. Subclasses read a BasicIndexer and a SequencePlotInfoProvider.
 * setProviders stores both as given, and they remain null until it is called.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * 
 * Action for exporting a sequence graph to a new view.
 * 
 * 
 */
public abstract class ExportSequenceGraphAction extends DefaultClcAction {

	private static final long serialVersionUID = 2439866563475676913L;

	public static final int UNOBFUSCATED = 0;

	protected BasicIndexer sequenceIndexer = null;
	protected SequencePlotInfoProvider plotInfoProvider = null;

	public void setProviders( BasicIndexer sequenceIndexer, SequencePlotInfoProvider plotInfoProvider ) {
		this.sequenceIndexer = sequenceIndexer;
		this.plotInfoProvider = plotInfoProvider;
	}

	@Override
	public double getVersion() {
		return 1;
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
