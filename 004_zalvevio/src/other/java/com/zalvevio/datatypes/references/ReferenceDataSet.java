/*
 * Groups a list of ReferenceDataElement entries with set-level attributes: id, library id and
 * version, description, name, organism, chromosomal extension, annotation type and group id.
 * Identity rests on id alone, since equals and hashCode compare only id, while sameContentsAs
 * compares every field except description and groupId. Total sizes are not stored but summed over
 * the element list on each call. writeReplace and restoreState move all fields to and from a
 * ReferenceDataSetValue.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataSetValue;

import java.io.ObjectStreamException;
import java.util.List;

public class ReferenceDataSet implements Replaceable{
	private String id;
	private String libraryId;
	private String libraryVersion;
	private String description;
	private String name;
	private String organism;
	private String chromosomalExtension;
	private String annotationType;
	private List<ReferenceDataElement> referenceData;
	private String groupId;

	/**
	 * Leaves every field null. hashCode and equals call methods on id, so id has to be set first,
	 * for example through restoreState.
	 */
	public ReferenceDataSet() {
	}
	
	public ReferenceDataSet(String id,
			String libraryId, 
			String libraryVersion, 
			String description, 
			String name, 
			String organism, 
			String chromosomalExtension, 
			String annotationType, 
			List<ReferenceDataElement> referenceData, 
			String groupId) {
		// groupId is the only argument not passed to Null.check.
		Null.check(id, libraryId, libraryVersion, description, name, organism, chromosomalExtension, annotationType, referenceData);
		this.id = id;
		this.libraryId = libraryId;
		this.libraryVersion = libraryVersion;
		this.description = description;
		this.name = name;
		this.organism = organism;
		this.chromosomalExtension = chromosomalExtension;
		this.annotationType = annotationType;
		// The list is stored by reference, so the caller's later changes alter the summed sizes
		// and the sameContentsAs result.
		this.referenceData = referenceData;
		this.groupId = groupId;
	}
	
	public String getId() {
		return id;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getLibraryVersion() {
		return libraryVersion;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<ReferenceDataElement> getReferenceData() {
		return referenceData;
	}

	public void setReferenceData(List<ReferenceDataElement> referenceData) {
		this.referenceData = referenceData;
	}

	public String getOrganism() {
		return this.organism;
	}


	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public String getChromosomalExtension() {
		return chromosomalExtension;
	}
	
	

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setChromosomalExtension(String chromosomalExtension) {
		this.chromosomalExtension = chromosomalExtension;
	}

	public String getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(String annotationType) {
		this.annotationType = annotationType;
	}

	/**
	 * Sums the element sizes on every call, and a null or empty list gives 0. For example,
	 * elements of 100 and 250 give 350.
	 */
	public long getOnDiskSize() {
		long result = 0;
		if(referenceData != null) {
			for(ReferenceDataElement ref: referenceData) {
				result = result + ref.getOnDiskSize();
			}
		}
		return result;
	}

	/**
	 * Sums the download sizes the same way getOnDiskSize does, again giving 0 for a null or empty
	 * list.
	 */
	public long getDownloadSize() {
		long result = 0;
		if(referenceData != null) {
			for(ReferenceDataElement ref: referenceData) {
				result = result + ref.getDownloadSize();
			}
		}
		return result;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// All ten fields are copied, and the element list is shared with the value object rather
		// than copied.
		ReferenceDataSetValue value = new ReferenceDataSetValue();
		value.id = id;
		value.libraryId = libraryId;
		value.libraryVersion = libraryVersion;
		value.name = name;
		value.description = description; 
		value.organism = organism;
		value.chromosomalExtension = chromosomalExtension;
		value.annotationType = annotationType;
		value.referenceData = referenceData;
		value.groupId = groupId;
		return value;
	}

	@Override
	public void restoreState(Object s) throws ObjectStreamException {
		// Expects exactly a ReferenceDataSetValue, and anything else fails the cast. Keep these
		// assignments in step with writeReplace.
		ReferenceDataSetValue value = (ReferenceDataSetValue)s;
		this.id = value.id;
		this.libraryId = value.libraryId;
		this.libraryVersion = value.libraryVersion;
		this.name = value.name;
		this.description = value.description; 
		this.organism = value.organism;
		this.chromosomalExtension = value.chromosomalExtension;
		this.annotationType = value.annotationType;
		this.referenceData = value.referenceData;
		this.groupId = value.groupId;
	}

	/**
	 * Compares every field except description and groupId, with two nulls counting as equal. The
	 * element lists are compared in order using ReferenceDataElement.equals. Two sets can
	 * therefore be equal by id yet differ here, or match here while their descriptions differ.
	 */
	public boolean sameContentsAs(ReferenceDataSet o) {
		if (annotationType == null) {
			if (o.annotationType != null)
				return false;
		} else if (!annotationType.equals(o.annotationType))
			return false;
		if (chromosomalExtension == null) {
			if (o.chromosomalExtension != null)
				return false;
		} else if (!chromosomalExtension.equals(o.chromosomalExtension))
			return false;
		if (id == null) {
			if (o.id != null)
				return false;
		} else if (!id.equals(o.id))
			return false;
		if (libraryId == null) {
			if (o.libraryId != null)
				return false;
		} else if (!libraryId.equals(o.libraryId))
			return false;
		if (libraryVersion == null) {
			if (o.libraryVersion != null)
				return false;
		} else if (!libraryVersion.equals(o.libraryVersion))
			return false;
		if (name == null) {
			if (o.name != null)
				return false;
		} else if (!name.equals(o.name))
			return false;
		if (organism == null) {
			if (o.organism != null)
				return false;
		} else if (!organism.equals(o.organism))
			return false;
		if (referenceData == null) {
			if (o.referenceData != null)
				return false;
		} else if (!referenceData.equals(o.referenceData))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only id, matching equals, so changing the other fields through the setters does
		// not move an instance within a hash-based collection.
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReferenceDataSet other = (ReferenceDataSet) obj;
		// Two sets with the same id are equal whatever their other fields hold.
		if (!this.id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReferenceDataSet [id=" + id + ", libraryId=" + libraryId + ", libraryVersion=" + libraryVersion + ", name=" + name + ", organism=" + organism + ", chromosomalExtension=" + chromosomalExtension + ", annotationType=" + annotationType + ", referenceData=" + referenceData + "]";
	}
}
