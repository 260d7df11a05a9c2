/*
 * Why a lookup returned null: no key matched, or several features share it.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

public enum FeatureLookupFailedReason {
	NOT_FOUND, AMBIGUOUS
}
