/*
 * Mutable bean for one version of an online reference data set, holding a version string, a
 * description, a group id and a list of OnlineReferenceDataElement entries, all null until set.
 * Equality and hashing use elements, version and group_id, and ignore description.
 */
package com.zalvevio.api.clc.datatypes.referencedata;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.List;

@ClcObfuscationExclude
public class OnlineReferenceDataSetVersion {

	private String version;
	private String description;
	private String group_id;
	private List<OnlineReferenceDataElement> elements;
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public List<OnlineReferenceDataElement> getElements() {
		return elements;
	}

	public void setElements(List<OnlineReferenceDataElement> elements) {
		this.elements = elements;
	}

	/**
	 * Uses the same three fields as equals, so changing description does not move an object within
	 * a hash set. A null field adds 0, and because a List hash depends on order, the same elements
	 * in a different order give a different result.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((elements == null) ? 0 : elements.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((group_id == null) ? 0 : group_id.hashCode());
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
		OnlineReferenceDataSetVersion other = (OnlineReferenceDataSetVersion) obj;
		if (elements == null) {
			if (other.elements != null)
				return false;
		} else if (!elements.equals(other.elements))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (group_id == null) {
			if (other.group_id != null)
				return false;
		} else if (!group_id.equals(other.group_id))
			return false;
		return true;
	}

	/**
	 * Prints version, description and elements; group_id is not included.
	 */
	@Override
	public String toString() {
		return "OnlineReferenceDataSetVersion [version=" + version + ", description=" + description + ", elements="
				+ elements + "]";
	}
	
	

}
