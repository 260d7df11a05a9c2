/*
 * Supplies the restriction site view of a RestrictionMap and marks itself as the default editor
 * for that exact class, while RestrictionMapTableEditor offers a fragment view of the same map as
 * a non-default alternative.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * Default editor for a RestrictionMap, showing the model returned by getTableModel.
 */
public class RestrictionSiteTableEditor extends GeneralTableEditor {
    public static final String PLUGIN_GROUP = "progene";

    /**
     * Rejects null arrays, arrays without exactly one entry, and any type other than
     * RestrictionMap itself, subclasses included.
     */
    public boolean canEdit(final Class<?>[] types) {
        if (types == null || types.length != 1) {
            return false;
        }
        if (!RestrictionMap.class.equals(types[0])) {
            return false;
        }
        return true;
    }

    public boolean isDefaultEditor() {
        return true;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.RestrictionSiteTableEditor";
    }

    protected RepaintableTableModel createTableModel() {
        // The casts require clcTabular to be a RestrictionMap whose table model implements
        // RepaintableTableModel.
        final RestrictionMap map = (RestrictionMap) clcTabular;
        return (RepaintableTableModel) map.getTableModel();
    }

    public String getName() {
        return "Restriction Sites";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/site_table");
    }

    public int getPreferredLocation() {
        return 9;
    }
}
