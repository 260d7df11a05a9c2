/*
 * Gathers the per-file outcomes of one reference data download request, together with a total size
 * and a readable form of it. getErrors flattens the exception lists of all per-file records into
 * one list, and hasErrors answers the same question without building that list.
 * WorkflowsReferenceDataResolveResult combines getErrors with the workflow update errors.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

/**
 * Gather information about Reference Download Request
 *
 */
public class DownloadReferenceResult {

	/*
	 * Status of Download
	 */
	private List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded;

	/*
	 * Size of the files
	 */
	private long downloadSize;

	/*
	 * Human size of the file
	 */
	private String downloadSizeDescription;

	/*
	 * Constructeurs
	 */

	public DownloadReferenceResult(List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded, long downloadSize,
									String downloadSizeDescription) {
		super();
		this.referenceDataDownLoaded = referenceDataDownLoaded;
		this.downloadSize = downloadSize;
		this.downloadSizeDescription = downloadSizeDescription;
	}

	public DownloadReferenceResult() {
		// An empty record list, a size of 0 and the description "0" give a result with no errors
		// that callers can fill through the setters.
		this(new ArrayList<ReferenceDataDownLoadedEntity>(), 0l, "0");
	}

	/*
	 * Getter and setter
	 */

	public List<ReferenceDataDownLoadedEntity> getReferenceDataDownLoaded() {
		return referenceDataDownLoaded;
	}

	public void setReferenceDataDownLoaded(List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded) {
		this.referenceDataDownLoaded = referenceDataDownLoaded;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getDownloadSizeDescription() {
		return downloadSizeDescription;
	}

	public void setDownloadSizeDescription(String downloadSizeDescription) {
		this.downloadSizeDescription = downloadSizeDescription;
	}

	/*
	 * Hashcode equals et tostring
	 */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit size into an int by XORing its high and low halves. For example, a size
		// of 4294967297 (2^32 + 1) has high half 1 and low half 1, so it contributes 0.
		result = prime * result + (int) (downloadSize ^ (downloadSize >>> 32));
		result = prime * result + ((downloadSizeDescription == null) ? 0 : downloadSizeDescription.hashCode());
		result = prime * result + ((referenceDataDownLoaded == null) ? 0 : referenceDataDownLoaded.hashCode());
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
		DownloadReferenceResult other = (DownloadReferenceResult) obj;
		if (downloadSize != other.downloadSize)
			return false;
		if (downloadSizeDescription == null) {
			if (other.downloadSizeDescription != null)
				return false;
		} else if (!downloadSizeDescription.equals(other.downloadSizeDescription))
			return false;
		if (referenceDataDownLoaded == null) {
			if (other.referenceDataDownLoaded != null)
				return false;
		} else if (!referenceDataDownLoaded.equals(other.referenceDataDownLoaded))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DownloadReferenceResult [referenceDataDownLoaded=" + referenceDataDownLoaded + ", downloadSize="
				+ downloadSize + ", downloadSizeDescription=" + downloadSizeDescription + "]";
	}

	/**
	 * Return the list of error which could occurs when downloading the resource
	 * @return
	 */
	public List<ThinException> getErrors() {
		// Returns a new list on each call, ordered by record and then by each record's own
		// exception order. It needs the record list and every record's exception list to be
		// non-null.
		List<ThinException> errors = new ArrayList<ThinException>();
		for (ReferenceDataDownLoadedEntity referenceDataDownLoadedEntity : referenceDataDownLoaded) {
			errors.addAll(referenceDataDownLoadedEntity.getDownloadExceptions());
		}
		return errors;
	}

	/**
	 * Return true if any errors are contained
	 * 
	 * @return
	 */
	public boolean hasErrors() {
		// Stops at the first record whose exception list is non-empty, so unlike getErrors it
		// copies nothing. An empty record list gives false.
		for (ReferenceDataDownLoadedEntity referenceDataDownLoadedEntity : referenceDataDownLoaded) {
			if (!referenceDataDownLoadedEntity.getDownloadExceptions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

}
