package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

/**
 * A class that can return a {@link com.zalvevio.api.free.editors.framework.RepaintableTableModel}.
 */
@Deprecated
public interface ClcTabular {
	/**
	 * The only accessor of this deprecated interface.
	 */
	RepaintableTableModel getTableModel();
}
