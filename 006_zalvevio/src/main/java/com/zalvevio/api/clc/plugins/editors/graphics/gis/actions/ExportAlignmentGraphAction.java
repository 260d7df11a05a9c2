/*
 * Abstract base for an action whose displayed name is "Open Graph in New View". It supplies the
 * class key, version 1 and a null icon, and leaves the action's behaviour to subclasses. The
 * indexer and plot info stay null until setInfo is called, so subclasses cannot rely on them
 * before then.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ExportAlignmentGraphAction extends DefaultClcAction {


    private static final long serialVersionUID = -8330616432835597347L;

    // //////////////////////////////////////////////
    //
    // State
    //
    // //////////////////////////////////////////////

    protected MultiIndexer multiIndexer = null;
    protected AlignmentPlotInfoProviderModel graphInfo = null;

    // //////////////////////////////////////////////
    //
    // API
    //
    // //////////////////////////////////////////////

    public void setInfo(MultiIndexer multiIndexer, AlignmentPlotInfoProviderModel graphInfo) {

        // Keeps the indexer exactly as passed, unlike the CSV export action, which stores
        // getConcurrentInstance() of it.
        this.multiIndexer = multiIndexer;
        this.graphInfo = graphInfo;

    }

    // //////////////////////////////////////////////
    //
    // Overridable members
    //
    // //////////////////////////////////////////////

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        // Fixed string, so every subclass reports this key unless it overrides the method.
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
