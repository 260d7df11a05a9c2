package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

/**
 * Rendering context that applies to all renderers for either
 * sequences or sequence lists (or other linear data)
 */
@SuppressWarnings("UnusedDeclaration")
public interface LinearSequenceTypeCanvasRendererContext extends SequenceTypeCanvasRendererContext {

	/**
	 * Adds the hooks for scaling changes and for rebuilding or revalidating blocks to the base
	 * rendering context.
	 */
	void horizontalScalingChanged();

	void revalidateNoCallBack();

	void recreateBlocksAndUpdateEditor();

	void updateFeatureTypes();

	void revalidateBlocksAndUpdateEditor();

}
