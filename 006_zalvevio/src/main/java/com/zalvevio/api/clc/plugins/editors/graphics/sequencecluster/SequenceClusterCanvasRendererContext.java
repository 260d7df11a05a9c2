package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * <p>
 * A context for sequence clusters.</p>
 *
 */
public interface SequenceClusterCanvasRendererContext extends LinearSequenceTypeCanvasRendererContext, ActiveRenderingContext {
	/**
	 * @return The cluster specific to this context.
	 */
	SequenceCluster getCluster();

	/**
	 * @return True if this editor should allow rearranging of reads.
	 */
	boolean enableRearrangeReads();

	/**
	 * @return True if this editor should allow dragging alignment endpoints.
	 */
	boolean enableDragAlignmentEndpoints();

	/**
	 * @return model for a sequence cluster editor.
	 */
	@Override
	SequenceClusterEditorModel getEditorModel();
}
