package com.zalvevio.api.clc.graphics;

/**
 * The effect a change has on a graphical visualization.
 */
public enum EffectOfChange {
	/** The change will have no effect on the model. */
	NONE,
	/** A repaint was requested. The dimensions and content have not changed. */
	REPAINT,
	/** A rescaling was requested. The dimensions of the model will change, but not the content. */
	RESCALE,
	/** A revalidation was requested. This will result in both the content a dimensions changing, but the identities of the underlying objects being the same. */
	REVALIDATE,
	/** A recreation was requested. Both the content a dimensions changing, and the identities of the underlying objects are different. */
	RECREATE;
}
