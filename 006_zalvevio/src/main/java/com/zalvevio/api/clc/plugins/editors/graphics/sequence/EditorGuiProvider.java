package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;

import java.util.List;

/**
 * GUI provider for editors.
 *
 *
 */
public interface EditorGuiProvider extends CanvasRendererGuiProvider, Cleanupable {
	/**
	 * Allows to register {@link SidePanelViewGroupSpec}s by adding specs to the
	 * specified list.
	 */
	void insertExtraSidePanels(List<SidePanelViewGroupSpec> specs, SequenceInfoModel sequenceInfoModel);
}
