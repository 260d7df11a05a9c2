/*
 * A side-panel model that holds the table's column resize mode, which starts as MANUAL. It stores
 * the mode under "resize_mode" as its index in TableResizeMode.VALUES. Listeners are notified only
 * when the mode actually changes.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class TableResizeSidePanelModel extends SidePanelModel {

    private TableResizeMode resizeMode = TableResizeMode.MANUAL;

    public TableResizeSidePanelModel()
    {
        super( "Column width" );
    }

    private static final String RESIZE_MODE = "resize_mode";

    protected void loadModel( State state )
    {
        Integer ii = ( Integer ) state.get( RESIZE_MODE, Integer.class );
        if ( ii != null )
        {
            int i = ii;
            // An index that is missing or out of range leaves the current mode unchanged, and no
            // event is fired.
            if ( 0 <= i && i < TableResizeMode.VALUES.size() )
            {
                resizeMode = TableResizeMode.VALUES.get( i );
                fireModelChanged();
            }
        }
    }

    protected State saveModel()
    {
        State out = new State();
        out.put( RESIZE_MODE, resizeMode.intValue() );
        return out;
    }

    public String getId()
    {
        return "TableResizeSidePanelModel";
    }

    public void setResizeMode( TableResizeMode resizeMode )
    {
        if ( this.resizeMode != resizeMode )
        {
            this.resizeMode = resizeMode;
            fireModelChanged();
        }
    }

    public TableResizeMode getResizeMode()
    {
        return resizeMode;
    }
}
