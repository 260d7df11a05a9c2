package com.zalvevio.api.genomics.base.immune.references;

/**
 * The two kinds of adaptive immune receptor: T-cell receptors and B-cell receptors.
 */
public enum ReceptorType {
	TCR,
	BCR
}
