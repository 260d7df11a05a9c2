/*
 * Lets an implementing type hand out its data as a list of table models.
 */
package com.zalvevio.api.free.datatypes;

import java.util.List;

public interface MultiTabular {
    public List<ClcTableModel> getTableModels();
}
