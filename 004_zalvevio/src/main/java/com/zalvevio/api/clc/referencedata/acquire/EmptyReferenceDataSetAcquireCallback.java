/*
 * Callback whose onDone ignores the set acquisition result, for callers that want no notice.
 */
package com.zalvevio.api.clc.referencedata.acquire;

public class EmptyReferenceDataSetAcquireCallback implements ReferenceDataSetAcquireCallback {
	@Override
	public void onDone(ReferenceDataSetAcquireResult result) {
		// Do nothing
	}
}
