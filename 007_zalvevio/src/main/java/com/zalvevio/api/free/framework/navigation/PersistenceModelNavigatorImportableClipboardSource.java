/*
 * Supplies clipboard nodes for import and is told when the transfer export is done.
 */
package com.zalvevio.api.free.framework.navigation;

import java.util.List;

public interface PersistenceModelNavigatorImportableClipboardSource {

	public List<? extends PersistenceModelNavigatorImportableNode> getClipboardNodes();
	public void transferExportDone();
}
