/*
 * A plain value object for one reference data set: identifiers, library id and version,
 * descriptive strings, a group id and a list of reference data elements. Equality and the hash
 * code depend on id alone, while sameContentsAs compares most fields, so two sets can be equal and
 * still differ in content. getOnDiskSize and getDownloadSize add up the sizes of the elements in
 * the list. writeReplace and restoreState copy every field one by one to and from a
 * ReferenceDataSetValue.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataSetValue;

import java.io.ObjectStreamException;
import java.util.List;

public class ReferenceDataSet implements Replaceable {

	/**
	 * The identity of the set: equals and hashCode look only at this field.
	 */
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
	 * Leaves every field null, including id and the list, until setters or restoreState fill them
	 * in.
	 */
	public ReferenceDataSet() {
	}

	public ReferenceDataSet(String id, String libraryId, String libraryVersion, String description, String name, String organism, String chromosomalExtension, String annotationType, List<ReferenceDataElement> referenceData, String groupId) {
		// groupId is not passed to Null.check, so it is the only argument allowed to be null.
		Null.check(id, libraryId, libraryVersion, description, name, organism, chromosomalExtension, annotationType, referenceData);
		this.id = id;
		this.libraryId = libraryId;
		this.libraryVersion = libraryVersion;
		this.description = description;
		this.name = name;
		this.organism = organism;
		this.chromosomalExtension = chromosomalExtension;
		this.annotationType = annotationType;
		this.referenceData = referenceData;
		this.groupId = groupId;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		// id has no setter; only the constructor and restoreState write it.
		return id;
	}

	/**
	 * @return the libraryId
	 */
	public String getLibraryId() {
		return libraryId;
	}

	/**
	 * @param libraryId the libraryId to set
	 */
	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	/**
	 * @return the libraryVersion
	 */
	public String getLibraryVersion() {
		return libraryVersion;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param libraryVersion the libraryVersion to set
	 */
	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the referenceData
	 */
	public List<ReferenceDataElement> getReferenceData() {
		return referenceData;
	}

	/**
	 * @param referenceData the referenceData to set
	 */
	public void setReferenceData(List<ReferenceDataElement> referenceData) {
		this.referenceData = referenceData;
	}

	/**
	 * @return the organism
	 */
	public String getOrganism() {
		return organism;
	}

	/**
	 * @param organism the organism to set
	 */
	public void setOrganism(String organism) {
		this.organism = organism;
	}

	/**
	 * @return the chromosomalExtension
	 */
	public String getChromosomalExtension() {
		return chromosomalExtension;
	}

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @param chromosomalExtension
	 *            the chromosomalExtension to set
	 */
	public void setChromosomalExtension(String chromosomalExtension) {
		this.chromosomalExtension = chromosomalExtension;
	}

	/**
	 * @return the annotationType
	 */
	public String getAnnotationType() {
		return annotationType;
	}

	/**
	 * @param annotationType
	 *            the annotationType to set
	 */
	public void setAnnotationType(String annotationType) {
		this.annotationType = annotationType;
	}

	public long getOnDiskSize() {
		// Adds up the element sizes in a long. Elements with on-disk sizes 10 and 25 give 35.
		long sum = 0;
		// A null list gives 0, the same as an empty one.
		if (referenceData != null) {
			for (ReferenceDataElement element : referenceData) {
				sum += element.getOnDiskSize();
			}
		}
		return sum;
	}

	public long getDownloadSize() {
		// Works the same way as getOnDiskSize but adds each element's download size.
		long sum = 0;
		if (referenceData != null) {
			for (ReferenceDataElement element : referenceData) {
				sum += element.getDownloadSize();
			}
		}
		return sum;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Copies each field into the value object, one assignment per field.
		ReferenceDataSetValue val = new ReferenceDataSetValue();

		val.id = this.id;
		val.libraryId = this.libraryId;
		val.libraryVersion = this.libraryVersion;
		val.name = this.name;
		val.description = this.description;

		val.organism = this.organism;
		val.chromosomalExtension = this.chromosomalExtension;

		val.annotationType = this.annotationType;
		// The list is shared by reference with the value object, not copied.
		val.referenceData = this.referenceData;
		val.groupId = this.groupId;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// A value of another type makes this cast throw ClassCastException.
		ReferenceDataSetValue val = (ReferenceDataSetValue) value;

		this.id = val.id;
		this.libraryId = val.libraryId;
		this.libraryVersion = val.libraryVersion;
		this.name = val.name;
		this.description = val.description;

		this.organism = val.organism;
		this.chromosomalExtension = val.chromosomalExtension;

		this.annotationType = val.annotationType;
		// Adopts the list object held by the value.
		this.referenceData = val.referenceData;
		this.groupId = val.groupId;
	}

	public boolean sameContentsAs(ReferenceDataSet other) {
		// Each field is compared in a null-safe way: two nulls match, and a null against a
		// non-null does not. description and groupId are not part of this comparison.
		if (this.annotationType == null) {
			if (other.annotationType != null)
				return false;
		} else if (!this.annotationType.equals(other.annotationType))
			return false;
		if (this.chromosomalExtension == null) {
			if (other.chromosomalExtension != null)
				return false;
		} else if (!this.chromosomalExtension.equals(other.chromosomalExtension))
			return false;
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		if (this.libraryId == null) {
			if (other.libraryId != null)
				return false;
		} else if (!this.libraryId.equals(other.libraryId))
			return false;
		if (this.libraryVersion == null) {
			if (other.libraryVersion != null)
				return false;
		} else if (!this.libraryVersion.equals(other.libraryVersion))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.organism == null) {
			if (other.organism != null)
				return false;
		} else if (!this.organism.equals(other.organism))
			return false;
		// List.equals compares element by element in order, using each element's equals.
		if (this.referenceData == null) {
			if (other.referenceData != null)
				return false;
		} else if (!this.referenceData.equals(other.referenceData))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only id, which matches equals, so two sets with the same id land in the same hash
		// bucket.
		return id.hashCode();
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
		// Two sets with the same id but different names or elements are still equal here; use
		// sameContentsAs to compare the content.
		if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// description and groupId are left out of the text.
		return "ReferenceDataSet [id=" + id + ", libraryId=" + libraryId + ", libraryVersion=" + libraryVersion + ", name=" + name + ", organism=" + organism + ", chromosomalExtension=" + chromosomalExtension
				+ ", annotationType=" + annotationType + ", referenceData=" + referenceData + "]";
	}
}
