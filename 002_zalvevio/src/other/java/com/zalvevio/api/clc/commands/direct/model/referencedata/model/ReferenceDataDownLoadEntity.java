/*
 * Describes one reference data file to fetch: the online file it comes from and the sub path where
 * it should be placed. Instances serve as list elements in OnlineResolveResult and as the source
 * of a ReferenceDataDownLoadedEntity. Both fields take part in equals and hashCode, so two
 * requests for an equal file and the same sub path compare equal.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;

public class ReferenceDataDownLoadEntity {

	private OnlineReferenceDataFile sourceOnlineReferenceDataFile;
	private String destinationReferenceDataSubPath;

	public ReferenceDataDownLoadEntity() {
		// Puts non-null placeholder values into both fields, so the getters never return null on a
		// default instance.
		this(new OnlineReferenceDataFile(), "");
	}

	public ReferenceDataDownLoadEntity(OnlineReferenceDataFile sourceOnlineReferenceDataFile,
			String destinationReferenceDataSubPath) {
		super();
		this.sourceOnlineReferenceDataFile = sourceOnlineReferenceDataFile;
		this.destinationReferenceDataSubPath = destinationReferenceDataSubPath;
	}

	public OnlineReferenceDataFile getSourceOnlineReferenceDataFile() {
		return sourceOnlineReferenceDataFile;
	}

	public void setSourceOnlineReferenceDataFile(OnlineReferenceDataFile sourceOnlineReferenceDataFile) {
		this.sourceOnlineReferenceDataFile = sourceOnlineReferenceDataFile;
	}

	public String getDestinationReferenceDataSubPath() {
		return destinationReferenceDataSubPath;
	}

	public void setDestinationReferenceDataSubPath(String destinationReferenceDataSubPath) {
		this.destinationReferenceDataSubPath = destinationReferenceDataSubPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both fields feed the hash, matching the two fields compared in equals; a null field
		// contributes 0.
		result = prime * result + ((destinationReferenceDataSubPath == null) ? 0 : destinationReferenceDataSubPath.hashCode());
		result = prime * result + ((sourceOnlineReferenceDataFile == null) ? 0 : sourceOnlineReferenceDataFile.hashCode());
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
		ReferenceDataDownLoadEntity other = (ReferenceDataDownLoadEntity) obj;
		// The sub path is compared as a plain string with String.equals, so paths that differ only
		// in letter case or separator style count as different requests.
		if (destinationReferenceDataSubPath == null) {
			if (other.destinationReferenceDataSubPath != null)
				return false;
		} else if (!destinationReferenceDataSubPath.equals(other.destinationReferenceDataSubPath))
			return false;
		if (sourceOnlineReferenceDataFile == null) {
			if (other.sourceOnlineReferenceDataFile != null)
				return false;
		} else if (!sourceOnlineReferenceDataFile.equals(other.sourceOnlineReferenceDataFile))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReferenceDataDownloadEntity [sourceOnlineReferenceDataFile=" + sourceOnlineReferenceDataFile
				+ ", destinationReferenceDataSubPath=" + destinationReferenceDataSubPath + "]";
	}
}
