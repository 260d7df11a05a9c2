/*
 * Wraps a DownloadedReferenceData with two transient location markers: where the data is held and
 * where it was found inconsistent. Ordering, equality and hashing all delegate to the wrapped data
 * alone. So two wrappers that differ only in location or inconsistency compare as equal and
 * collapse into one entry in hash-based sets. setInconsistent merges successive LOCAL and SERVER
 * marks into BOTH.
 */
package com.zalvevio.referencedata.model;

import com.zalvevio.datatypes.references.DownloadedReferenceData;
import com.zalvevio.referencedata.ReferenceModelLocation;

public class DownloadedCancerReferenceData implements Comparable<DownloadedCancerReferenceData> {
	
	private DownloadedReferenceData downloadedReferenceData;

	/**
	 * Marked transient, like inconsistent, so neither field is part of the serialized form; the
	 * one-argument constructor leaves it null.
	 */
	private transient ReferenceModelLocation referenceModelLocation;
	/**
	 * NOWHERE means no inconsistency has been recorded; isInconsistent tests only against this
	 * value.
	 */
	private transient ReferenceModelLocation inconsistent = ReferenceModelLocation.NOWHERE;
	
	public DownloadedCancerReferenceData(DownloadedReferenceData downloadedReferenceData, ReferenceModelLocation referenceModelLocation) {
		this.downloadedReferenceData = downloadedReferenceData;
		this.referenceModelLocation = referenceModelLocation;
	}
	
	public DownloadedCancerReferenceData(DownloadedReferenceData downloadedReferenceData) {
		this.downloadedReferenceData = downloadedReferenceData;
	}
	
	public DownloadedReferenceData getDownloadedReferenceData() {
		return downloadedReferenceData;
	}
	
	public void setDownloadedReferenceData(DownloadedReferenceData downloadedReferenceData) {
		this.downloadedReferenceData = downloadedReferenceData;
	}
	
	public ReferenceModelLocation getReferenceModelLocation() {
		return referenceModelLocation;
	}
	
	public void setReferenceModelLocation(ReferenceModelLocation referenceModelLocation) {
		this.referenceModelLocation = referenceModelLocation;
	}
	
	@Override
	public int compareTo(DownloadedCancerReferenceData o) {
		// Throws NullPointerException if this wrapper's own data is null.
		return downloadedReferenceData.compareTo(o.getDownloadedReferenceData());
	}
	
	public boolean isInconsistent() {
		return inconsistent != ReferenceModelLocation.NOWHERE;
	}
	
	public void setInconsistent(ReferenceModelLocation whereInconsistent) {
		// The cases fall through. A LOCAL mark on top of SERVER, or a SERVER mark on top of LOCAL,
		// becomes BOTH; otherwise the new value replaces the old one. For example, SERVER with
		// nothing recorded yields SERVER, and NOWHERE resets the flag. A null argument throws
		// NullPointerException from the switch.
		switch (whereInconsistent) {
		case LOCAL:
			if (this.inconsistent == ReferenceModelLocation.SERVER) {
				this.inconsistent = ReferenceModelLocation.BOTH;
				break;
			}
		case SERVER:
			if (this.inconsistent == ReferenceModelLocation.LOCAL) {
				this.inconsistent = ReferenceModelLocation.BOTH;
				break;
			}
		default:
			this.inconsistent = whereInconsistent;				
			break;
		}
	}

	public ReferenceModelLocation getInconsistent() {
		return inconsistent;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((downloadedReferenceData == null) ? 0 : downloadedReferenceData.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadedCancerReferenceData other = (DownloadedCancerReferenceData) obj;
		if (downloadedReferenceData == null) {
			if (other.downloadedReferenceData != null)
				return false;
		} else if (!downloadedReferenceData.equals(other.downloadedReferenceData))
			return false;
		return true;
	}
	
}
