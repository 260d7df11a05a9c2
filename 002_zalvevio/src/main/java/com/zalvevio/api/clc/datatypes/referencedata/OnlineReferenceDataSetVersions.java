/*
 * Mutable bean describing an online reference data set and the versions available for it. Its id,
 * name, organism, chromosomal extension and annotation type start as empty strings, and its list
 * of OnlineReferenceDataSetVersion entries starts as the list from CreateList.of(). Unlike
 * OnlineReferenceData, equality and hashing cover every field, including the whole versions list,
 * so comparing two sets also compares each version's elements, version and group_id.
 */
package com.zalvevio.api.clc.datatypes.referencedata;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.List;

@ClcObfuscationExclude
public class OnlineReferenceDataSetVersions implements Named {

	private String id = "";
	private String name = "";
	private String organism = "";
	private String chromosomal_extension = "";
	private String annotation_type = "";
	/**
	 * Starts non-null so that getVersions can be iterated before any setter runs; setVersions
	 * stores the reference it is given, and a null passed there is kept.
	 */
	private List<OnlineReferenceDataSetVersion> versions = CreateList.<OnlineReferenceDataSetVersion> of();

	public List<OnlineReferenceDataSetVersion> getVersions() {
		return versions;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getOrganism() {
		return organism;
	}
	
	public String getChromosomal_extension() {
		return chromosomal_extension;
	}

	public String getAnnotation_type() {
		return annotation_type;
	}

	public void setVersions(List<OnlineReferenceDataSetVersion> sets) {
		this.versions = sets;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public void setChromosomal_extension(String chromosomal_extension) {
		this.chromosomal_extension = chromosomal_extension;
	}

	public void setAnnotation_type(String annotation_type) {
		this.annotation_type = annotation_type;
	}

	/**
	 * Folds all six fields with multiplier 31, the same set of fields that equals checks, and null
	 * contributes 0. Since the versions list is part of the hash, changing that list or any
	 * version inside it changes the hash while the object sits in a hash set or is used as a map
	 * key.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((annotation_type == null) ? 0 : annotation_type.hashCode());
		result = prime * result + ((chromosomal_extension == null) ? 0 : chromosomal_extension.hashCode());
		result = prime * result + ((versions == null) ? 0 : versions.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((organism == null) ? 0 : organism.hashCode());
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
		OnlineReferenceDataSetVersions other = (OnlineReferenceDataSetVersions) obj;
		if (annotation_type == null) {
			if (other.annotation_type != null)
				return false;
		} else if (!annotation_type.equals(other.annotation_type))
			return false;
		if (chromosomal_extension == null) {
			if (other.chromosomal_extension != null)
				return false;
		} else if (!chromosomal_extension.equals(other.chromosomal_extension))
			return false;
		if (versions == null) {
			if (other.versions != null)
				return false;
		} else if (!versions.equals(other.versions))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (organism == null) {
			if (other.organism != null)
				return false;
		} else if (!organism.equals(other.organism))
			return false;
		return true;
	}

	/**
	 * The label in the output reads OnlineReferenceDataSet, not the class name.
	 */
	@Override
	public String toString() {
		return "OnlineReferenceDataSet [id=" + id + ", name=" + name + ", organism=" + organism
				+ ", chromosomal_extension=" + chromosomal_extension + ", annotation_type=" + annotation_type
				+ ", versions=" + versions + "]";
	}

	

}
