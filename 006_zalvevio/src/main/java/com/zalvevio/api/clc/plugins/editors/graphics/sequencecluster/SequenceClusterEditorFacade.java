package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;

/**
 *An interface to instantiate common UI widgets needed for editors.
 *So they can be defined in different packages.
 *
 */
public interface SequenceClusterEditorFacade {

	/**
	 * Creates the root drawing node for a sequence cluster editor.
	 *
	 * @param context The canvas renderer context for the main sequence cluster editor
	 * @return a root node to draw the basic canvas editor
	 */
	public AbstractSequentialEditorRootNode createRootDrawingNode(SequenceClusterCanvasRendererContext context);
				
	/**
	 * Instantiates an {@link AbstractEditorGuiProvider} without having to know its actual type.
	 *
	 * @param assemblyEditor The assembly editor.
	 * @return The editor GUI provider.
	 */
	public AbstractEditorGuiProvider createEditorGuiProvider(final AssemblyEditor assemblyEditor);
}
