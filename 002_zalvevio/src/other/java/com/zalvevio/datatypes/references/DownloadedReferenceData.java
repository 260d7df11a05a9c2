/*
 * Describes one downloaded reference data set: id, name, organism, type, location, version,
 * download date and a storage path. Identity rests on location, organism and version only. equals
 * and hashCode share these fields, and DownloadedReferences uses them to merge duplicates.
 * compareTo orders by location, then version. Serialization swaps the object for a
 * ReferenceDataValue and back.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataValue;

import java.io.ObjectStreamException;
import java.util.Date;

@ClcObfuscationExclude
public class DownloadedReferenceData implements Replaceable, Comparable<DownloadedReferenceData> {
	
	private static final long serialVersionUID = -6019143052518294782L;

	private Date downloadedDate;

	private String id = ""; 
	
	private String version = "";

	private String path = "";
	
	private String name = "";
	
	private String organism = "";
	
	private  String type = "";
	
	private String location = "";
	
	/**
	 * Not part of the value written by writeReplace, so it is lost on save. DownloadedReferences
	 * uses it as a count of equal entries added.
	 */
	private transient Integer numberOfFiles;
	
	/**
	 * Leaves downloadedDate null and path empty, so getPath later derives the path.
	 */
	public DownloadedReferenceData(String id, String name, String organism, String type, String location, String version) {
		this.id = id;
		this.name = name;
		this.organism = organism;
		this.type = type;
		this.location = location;
		this.version = version;
	}
	
	public DownloadedReferenceData(String id, String name, String organism, String type, String location, String version,  Date downloadedDate,
			String path) {
		super();
		this.id = id;
		this.name = name;
		this.organism = organism;
		this.type = type;
		this.location = location;
		this.version = version;
		this.downloadedDate = downloadedDate;
		this.path = path;
	}

	/**
	 * Fields keep their empty-string defaults, and downloadedDate stays null until set.
	 */
	public DownloadedReferenceData() {
	}

	public String getName() {
		return name;
	}

	public Date getDownloadedDate() {
		return downloadedDate;
	}

	public void setDownloadedDate(Date downloadedDate) {
		this.downloadedDate = downloadedDate;
	}

	public String getVersion() {
		return version;
	}
	
	public void setNumberOfFiles(Integer numberOfFile) {
		this.numberOfFiles = numberOfFile;
	}

	public Integer getNumberOfFiles() {
		return numberOfFiles;
	}

	public String getOrganism() {
		return organism;
	}

	public String getType() {
		return type;
	}

	public String getLocation() {
		return location;
	}

	public String getPath() {
		// When path is empty, it is built and cached as organism/location/version; for example,
		// "human", "hg" and "38" give "human/hg/38". A path that was set explicitly before is
		// kept.
		if (Null.isEmpty(path)) {
			path = organism + "/" + location + "/" + version;
		}

		return path;
	}
	

	@Override
	public int compareTo(DownloadedReferenceData o) {
		// Organism takes no part here, so two entries differing only in organism compare as 0
		// while equals says they differ.
		int compareTo = location.compareTo(o.location);
		if (compareTo != 0) return compareTo;
		return version.compareTo(o.getVersion());
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. id, name, type, path and date are ignored, so
		// entries that differ only in those are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((organism == null) ? 0 : organism.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		DownloadedReferenceData other = (DownloadedReferenceData) obj;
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
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	public Object writeReplace() throws ObjectStreamException {
		ReferenceDataValue value = new ReferenceDataValue();
		value.id = id;
		value.name = name;
		// Reads the field, not getPath, so a path that was never derived stays empty in the stored
		// value.
		value.path = path;
		value.organism = organism;
		value.version = version;
		value.type = type;
		value.downloadedDate = downloadedDate;
		value.location = location;
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		ReferenceDataValue value = (ReferenceDataValue) state;
		// A stored value with a null id takes the location as its id.
		id = value.id != null ? value.id : value.location;
		name = value.name;
		path = value.path;
		version = value.version;
		type = value.type;
		downloadedDate = value.downloadedDate;
		organism = value.organism;
		location = value.location;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "DownloadedReferenceData [downloadedDate=" + downloadedDate + ", version=" + version + ", path=" + path
				+ ", id=" + id + ", name=" + name + ", organism=" + organism + ", type=" + type + ", location="
				+ location + "]";
	}

}
