/*
 * Records the outcome of one reference data download: the download request it came from, the
 * destination parameter, and the exceptions raised while downloading. DownloadReferenceResult
 * collects these records and treats a record with a non-empty exception list as failed, so an
 * empty list is how success is expressed.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of the downloaded Reference Data on the machine
 *
 */
public class ReferenceDataDownLoadedEntity {

	/*
	 * Source of the Reference Data Download
	 */
	private ReferenceDataDownLoadEntity source;

	/*
	 * Place where the download was done
	 */
	private ClcUrlParameter destination;

	/*
	 * Possible exception if the download is not okay
	 */
	private List<ThinException> downloadExceptions;

	/*
	 * Constructeurs
	 */

	public ReferenceDataDownLoadedEntity(ReferenceDataDownLoadEntity source, ClcUrlParameter destination,
			List<ThinException> downloadExceptions) {
		super();
		this.source = source;
		this.destination = destination;
		// The list is stored as given, not copied, so later changes the caller makes to it show up
		// here.
		this.downloadExceptions = downloadExceptions;
	}

	public ReferenceDataDownLoadedEntity() {
		// Fills every field with a fresh empty object so callers can read the exception list and
		// add to it without null checks. DownloadReferenceResult.getErrors and hasErrors iterate
		// that list directly.
		this(new ReferenceDataDownLoadEntity(), new ClcUrlParameter(), new ArrayList<ThinException>());
	}

	/*
	 * Getter et setter
	 */

	public ReferenceDataDownLoadEntity getSource() {
		return source;
	}

	public void setSource(ReferenceDataDownLoadEntity source) {
		this.source = source;
	}

	public ClcUrlParameter getDestination() {
		return destination;
	}

	public void setDestination(ClcUrlParameter destination) {
		this.destination = destination;
	}

	public List<ThinException> getDownloadExceptions() {
		return downloadExceptions;
	}

	public void setDownloadExceptions(List<ThinException> downloadExceptions) {
		this.downloadExceptions = downloadExceptions;
	}

	/*
	 * Hashcode equals et tostring
	 */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the three fields with the usual multiplier of 31. The same three fields are
		// compared in equals, so equal records hash alike.
		result = prime * result + ((destination == null) ? 0 : destination.hashCode());
		result = prime * result + ((downloadExceptions == null) ? 0 : downloadExceptions.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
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
		ReferenceDataDownLoadedEntity other = (ReferenceDataDownLoadedEntity) obj;
		// Each field is checked the same way: a null field equals only a null field in the other
		// record, and otherwise the field's own equals decides.
		if (destination == null) {
			if (other.destination != null)
				return false;
		} else if (!destination.equals(other.destination))
			return false;
		if (downloadExceptions == null) {
			if (other.downloadExceptions != null)
				return false;
		} else if (!downloadExceptions.equals(other.downloadExceptions))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReferenceDataDownLoadedEntity [source=" + source + ", destination=" + destination
				+ ", downloadExceptions=" + downloadExceptions + "]";
	}
}
