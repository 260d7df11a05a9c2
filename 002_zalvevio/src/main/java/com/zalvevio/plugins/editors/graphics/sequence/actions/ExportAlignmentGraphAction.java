/*
 * Abstract base for an action that opens alignment graphs in a new view. It fixes only the name,
 * class key, version 1 and a null icon. The MultiIndexer and plot info provider that subclasses
 * work from arrive through setProviders, which stores them as given. Both fields start null, so
 * setProviders must run before any subclass code reads them.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * 
 * Action for opening alignment graphs in a new view.
 * 
 */
public abstract class ExportAlignmentGraphAction extends DefaultClcAction {

    private static final long serialVersionUID = -8330616432835597347L;

    public static final int UNOBFUSCATED = 0;

    protected MultiIndexer indexer = null;
    protected AbstractAlignmentPlotInfoProvider plotInfoProvider = null;

    public void setProviders( MultiIndexer indexer, AbstractAlignmentPlotInfoProvider plotInfoProvider ) {
        this.indexer = indexer;
        this.plotInfoProvider = plotInfoProvider;
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "ExportAlignmentGraphAction";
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
