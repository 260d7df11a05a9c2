/*
 * Remapped match that keeps the wrapped match's reference number and start position but always
 * reports itself as unspliced.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public abstract class AbstractModifiedCountMatchInfo extends AbstractRemappedMatchInfo {

	@Override
	public int getReferenceNumber() {
		return getOriginal().getReferenceNumber();
	}

	@Override
	public int getReferenceStartPosition() {
		return getOriginal().getReferenceStartPosition();
	}

	@Override
	public boolean isSplicedMatch() {
		return false;
	}

}
