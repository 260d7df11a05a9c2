/*
 * Holds one online reference data entry as a mutable bean with string descriptors and a list of
 * OnlineReferenceDataVersion entries; every string starts as an empty string and the list starts
 * as the list returned by CreateList.of(). Equality and hashing look only at latest_version,
 * location and organism, so two entries that differ in id, name, type, data or license_url are
 * still equal when those three match. getVersion runs a predicate over getData to pick the entries
 * whose version string equals the one asked for.
 */
package com.zalvevio.api.clc.datatypes.referencedata;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.List;

@ClcObfuscationExclude
public class OnlineReferenceData implements Named {

	private String id = "";
	private String name = "";
	private String organism = "";
	private String type = "";
	/**
	 * setData stores whatever list reference it is given, with no copy.
	 */
	private List<OnlineReferenceDataVersion> data = CreateList.<OnlineReferenceDataVersion> of();
	private String license_url = "";
	private String latest_version = "";
	private String location = "";
	
	

	public String getLicense_url() {
		return license_url;
	}

	public void setLicense_url(String license_url) {
		this.license_url = license_url;
	}

	public String getLatestVersion() {
		return latest_version;
	}

	/**
	 * Both this setter and setLatest_version write latest_version, so the value can be set under
	 * either property name; getLatestVersion is the only reader.
	 */
	public void setLatestVersion(String latestVersion) {
		this.latest_version = latestVersion;
	}
	public void setLatest_version(String latest_version) {
		this.latest_version = latest_version;
	}

	public List<OnlineReferenceDataVersion> getData() {
		return data;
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

	public String getType() {
		return type;
	}

	public void setData(List<OnlineReferenceDataVersion> data) {
		this.data = data;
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

	public void setType(String type) {
		this.type = type;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Combines latest_version, location and organism with the multiply-by-31 scheme, and a null
	 * field adds 0; these are the same three fields equals compares, and a field added to one
	 * method must be added to the other, or equal objects could hash differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((latest_version == null) ? 0 : latest_version.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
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
		OnlineReferenceData other = (OnlineReferenceData) obj;
		if (latest_version == null) {
			if (other.latest_version != null)
				return false;
		} else if (!latest_version.equals(other.latest_version))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (organism == null) {
			if (other.organism != null)
				return false;
		} else if (!organism.equals(other.organism))
			return false;
		return true;
	}

	/**
	 * Each element is tested with element.getVersion().equals(version), so an element with a null
	 * version throws NullPointerException, while a null argument simply matches no element.
	 */
	public OnlineReferenceDataVersion getVersion(final String version) {		
		
		return (OnlineReferenceDataVersion) IterableTools.filter(getData(), new Filter<OnlineReferenceDataVersion>() {

			@Override
			public boolean doesInclude(OnlineReferenceDataVersion element) {
				return element.getVersion().equals(version);
			}
		
		});		
	}

	/**
	 * Prints every field, with the data list shown through each OnlineReferenceDataVersion's own
	 * toString.
	 */
	@Override
	public String toString() {
		return "OnlineReferenceData [id=" + id + ", name=" + name + ", organism=" + organism + ", type=" + type
				+ ", data=" + data + ", license_url=" + license_url + ", latest_version=" + latest_version
				+ ", location=" + location + "]";
	}
	
	
}
