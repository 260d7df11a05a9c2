package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;

/**
 * <p>
 * The model behind assembly editors.</p>
 *
 */
public interface AssemblyEditorModel extends SequenceClusterEditorModel {
	/**
	 * @return color model specifically for assembly reads.
	 */
	public AssemblyMatchColorSidePanelModel getAssemblyColorModel();

}
