/*
 * Assembly editor model that adds a match-colour side-panel model on top of the abstract sequence
 * cluster editor model. It saves that model under its own child key next to the inherited state,
 * restores it before the inherited state, and cleans it up after the inherited cleanup. It also
 * supplies a side-panel model titled "Read layout" as the assembly model.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AbstractSequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.DefaultAssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.concurrent.ExecutorService;

/**
 * Default implementation of {@link AssemblyEditorModel}.
 * <p>
 * This implementation uses a {@link DefaultAssemblyMatchColorSidePanelModel} to
 * hold the assembly color model.
 */
public class DefaultAssemblyEditorModel extends AbstractSequenceClusterEditorModel implements AssemblyEditorModel {
	/**
	 * Key of the child state that holds the colour model's settings.
	 */
	private static final String ASSEMBLY_COLOR_UKEY = "assemblyColorModel";

	/**
	 * Created together with the editor model and never replaced, so getAssemblyColorModel always
	 * returns the same instance.
	 */
	private final AssemblyMatchColorSidePanelModel assemblyColorModel = new DefaultAssemblyMatchColorSidePanelModel();

	public DefaultAssemblyEditorModel(final SequenceCluster cluster, final ExecutorService executor) {
		super(cluster, executor);
	}

	@Override
	public AssemblyMatchColorSidePanelModel getAssemblyColorModel() {
		return assemblyColorModel;
	}

	@Override
	protected AssemblySidePanelModel createAssemblyModel() {
		return new AssemblySidePanelModel("Read layout");
	}

	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// The colour model is cleaned up after the inherited models.
		assemblyColorModel.cleanup();
	}

	@Override
	protected com.zalvevio.api.base.util.State getStateInner() {
		final com.zalvevio.api.base.util.State state = super.getStateInner();
		// Adds the colour settings to the state built by the superclass, so one state object
		// carries both.
		state.putChild(ASSEMBLY_COLOR_UKEY, assemblyColorModel.save());
		return state;
	}

	@Override
	protected void setStateInner(com.zalvevio.api.base.util.State state) {
		// The colour model is loaded from its child state before the inherited settings are
		// restored.
		assemblyColorModel.load(state.getChild(ASSEMBLY_COLOR_UKEY));
		super.setStateInner(state);
	}
}
