/*
 * Non-interactive renderer context for gene assemblies. After the parent setup, it wraps the basic
 * non-interactive GUI provider and the gene assembly settings provider, built with the
 * non-interactive alignment and residue info groups.
 */
package com.zalvevio.gene.editors.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.WrapperNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.plugins.editors.graphics.FreeBasicNonInteractiveGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyNonInteractiveCanvasRendererContext;

public class GeneAssemblyNonInteractiveCanvasRendererContext extends FreeAssemblyNonInteractiveCanvasRendererContext {

	public static final String PLUGIN_GROUP = "dna";

	@Override
	protected void initInner() {
		super.initInner();
		WrapperNonInteractiveGuiProvider guiProvider = new WrapperNonInteractiveGuiProvider(new FreeBasicNonInteractiveGuiProvider(this), new GeneAssemblyEditorModelFactorySettingsProvider(
				editorModel, StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO, StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO));
		// The editor model is initialised with the wrapper before the sub-sequence info models are
		// inserted and before setToFactory is called, keeping that order.
		editorModel.init(guiProvider);
		guiProvider.insertSubSequenceInfoModels(editorModel);
		guiProvider.setToFactory();
	}

}
