/*
 * Receives a settings panel's new expanded or collapsed state.
 */
package com.zalvevio.api.free.editors.framework;

public interface EditorSettingsPanelExpansionListener {
	void expansionChanged(boolean isExpanded);
}
