/*
 * Assembly settings provider that passes the editor model and the alignment and residue info
 * groups straight to its parent, adding no behaviour of its own.
 */
package com.zalvevio.gene.editors.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditorModelFactorySettingsProvider;

public class GeneAssemblyEditorModelFactorySettingsProvider extends FreeAssemblyEditorModelFactorySettingsProvider {

	public GeneAssemblyEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel, InfoProviderGroup alignmentInfoGroup, InfoProviderGroup residueInfoGroup) {
		super(editorModel, alignmentInfoGroup, residueInfoGroup);
	}

}
