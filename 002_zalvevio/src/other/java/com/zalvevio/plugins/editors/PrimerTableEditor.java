/*
 * Base table editor for primer tuple lists: it accepts a single data object whose type is
 * PrimerTupleList or a subclass of it. Columns track the window width, and adding or deleting rows
 * is refused, so the table can be viewed and sorted but its rows cannot be changed here.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.plugins.editors.table.TableResizeMode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class PrimerTableEditor extends GeneralTableEditor {

    @Override
    public boolean canEdit(Class<?>[] editarr) {
        // A null array, or more than one object, is rejected.
        if (editarr != null && editarr.length == 1) {
            if (PrimerTupleList.class.isAssignableFrom(editarr[0])) {
                return true;
            }
        }
        return false;
    }

    
    @Override
    public String getName() {
        return "Primer Table";
    }
    
    

    protected TableResizeMode getResizeMode(int nCols, int nRows) {
        return TableResizeMode.TRACK_WINDOW;
    }

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/primertable");
	}


	@Override
	public String getClassKey() {
		return "PrimerTableEditor";
	}


	@Override
	public String getClcHelpId() {
		return "primer_table";
	}
	
	@Override
	protected boolean canAddRows() {
	    return false;
	}

	@Override
	protected boolean canDeleteModelRows(int[] rows) {
	    return false;
	}  

}
