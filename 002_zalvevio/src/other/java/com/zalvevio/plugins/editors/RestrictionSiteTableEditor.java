/*
 * Table editor that lists the restriction sites of a restriction map, reading its rows from the
 * map's getTableModel_2 model. It uses the same exact-type check as the fragment editor, so both
 * editors are offered for a RestrictionMap, and this one is marked as the default.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class RestrictionSiteTableEditor extends GeneralTableEditor{
    public final static String PLUGIN_GROUP = "progene";
	
    @Override
    public boolean canEdit(Class<?>[] editarr) {
        if (editarr != null && editarr.length == 1) {
            if (RestrictionMap.class.equals(editarr[0])) {
                return true;
            }
        }
        return false;
    }

    
    
	@Override
	public boolean isDefaultEditor() {
	    return true;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.RestrictionSiteTableEditor";
	}

	@Override
	protected RepaintableTableModel createTableModel() {
		RestrictionMap rm =(RestrictionMap)clcTabular;
		// Throws ClassCastException if clcTabular is not a RestrictionMap or if the returned model
		// is not a RepaintableTableModel.
		return (RepaintableTableModel)rm.getTableModel_2();
				
	}


	@Override
	public String getName() {
		return "Restriction Sites";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/site_table");
	}

	@Override
	public int getPreferredLocation() {
		return 9;
	}
}
