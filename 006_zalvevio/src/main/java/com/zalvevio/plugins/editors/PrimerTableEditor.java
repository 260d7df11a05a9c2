/*
 * Base table editor for primer tuple lists: it takes exactly one type that is PrimerTupleList or a
 * subtype, sizes columns to track the window whatever the column counts, and forbids adding or
 * deleting rows.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.plugins.editors.table.TableResizeMode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class PrimerTableEditor extends GeneralTableEditor {

    /**
     * Null arrays and arrays with other than one entry are rejected; unlike the restriction
     * editors, subclasses of PrimerTupleList are accepted.
     */
    public boolean canEdit(Class<?>[] types) {
        if (types != null && types.length == 1 && PrimerTupleList.class.isAssignableFrom(types[0])) {
            return true;
        }
        return false;
    }

    public String getName() {
        return "Primer Table";
    }

    protected TableResizeMode getFactoryResizeMode(final int columnCount, final int usedColumnCount) {
        return TableResizeMode.TRACK_WINDOW;
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/primertable");
    }

    public String getClassKey() {
        return "PrimerTableEditor";
    }


    public String getClcHelpId() {
        return "primer_table";
    }

    protected boolean canDeleteModelRows(final int[] rows) {
        return false;
    }

    protected boolean canAddRows() {
        return false;
    }
}
