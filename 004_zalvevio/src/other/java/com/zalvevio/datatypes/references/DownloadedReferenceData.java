package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataValue;

import java.io.ObjectStreamException;
import java.util.Date;

/**
 * Wraps the download of a reference data
 * 
 */
@ClcObfuscationExclude
public class DownloadedReferenceData implements Replaceable, Comparable<DownloadedReferenceData> {
    
	private static final long serialVersionUID = -6019143052518294782L;
	
	/**
	 * String fields default to "", so an instance from the no-argument constructor compares and
	 * builds paths without nulls.
	 */
	private String id = "";
	
	private String version = "";
	
	private String path = "";
	
	private String name = "";
	
	private String organism = "";
	
	private String type = "";
	
	private String location = "";
	
    private Date downloadedDate;

    /**
     * This is transient and left out of writeReplace, so it is null after restore or construction
     * until set. It only counts within the current session.
     */
    private transient Integer numberOfFiles;



    /**
     * @param id the id
     * @param name the name
     * @param organism the organism
     * @param type the type
     * @param location the location
     * @param version the version
     */
    public DownloadedReferenceData(String id, String name, String organism, String type, String location,
            String version) {
        this.id = id;
        this.name = name;
        this.organism = organism;
        this.type = type;
        this.location = location;
        this.version = version;
    }

    /**
     * @param id the id
     * @param name the name
     * @param organism the organism
     * @param type the type
     * @param location the location
     * @param version the version
     * @param downloadedDate the downloadedDate
     * @param path the path
     */

    public DownloadedReferenceData(String id, String name, String organism, String type, String location,
            String version, Date downloadedDate, String path) {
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
     * For persistence
     */
    public DownloadedReferenceData() {
        // null
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the downloadedDate
     */
    public Date getDownloadedDate() {
        return downloadedDate;
    }


    /**
     * @param downloadedDate the downloadedDate
     */
    public void setDownloadedDate(Date downloadedDate) {
        this.downloadedDate = downloadedDate;
    }


    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }


    /**
     * @param numberOfFiles the numberOfFiles
     */
    public void setNumberOfFiles(final Integer numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }


    /**
     * @return the numberOfFiles
     */
    public Integer getNumberOfFiles() {
        return numberOfFiles;
    }


    /**
     * @return the organism
     */
    public String getOrganism() {
        return organism;
    }


    /**
     * @return the type
     */
    public String getType() {
        return type;
    }


    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }


    /**
     * @param organism the organism
     * @param location the location
     * @param version the version
     * @return the path
     */
    public static String getPath(String organism, String location, String version) {
        // For example, organism "a", location "b" and version "1" give "a/b/1". A null part
        // appears as "null".
        return organism + '/' + location + '/' + version;
    }


    /**
     * @return the path
     */
    public String getPath() {
        // The path is built once when empty and then cached. Later changes to organism, location
        // or version do not update it.
        if (Null.isEmpty(path)) {
            path = getPath(organism, location, version);
        }
        return path;
    }


    @Override
    public int compareTo(DownloadedReferenceData that) {
        // Ordering is by location, then version, using String.compareTo, so "10" sorts before "9".
        // organism is ignored, so entries that differ only in organism compare as 0 while equals
        // says they differ.
        int compareLocations = this.location.compareTo(that.location);
        if (compareLocations != 0) {
            return compareLocations;
        }
        return this.version.compareTo(that.getVersion());
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the same three fields as equals. id, name, type, path and date have no effect
        // on equality or hashing.
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((organism == null) ? 0 : organism.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }


    /**
     * Two downloaded reference data are said to be equal, if the have the same location, same organism and same
     * version.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadedReferenceData other = (DownloadedReferenceData) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!location.equals(other.location)) {
            return false;
        }
        if (organism == null) {
            if (other.organism != null) {
                return false;
            }
        } else if (!organism.equals(other.organism)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }


    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReferenceDataValue referenceValue = new ReferenceDataValue();
        referenceValue.id = id;
        referenceValue.name = name;
        // path is written as stored. It stays empty if it was never set or computed by getPath.
        referenceValue.path = path;
        referenceValue.organism = organism;
        referenceValue.version = version;
        referenceValue.type = type;
        referenceValue.downloadedDate = downloadedDate;
        referenceValue.location = location;
        return referenceValue;
    }


    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        ReferenceDataValue vo = (ReferenceDataValue) o;
        // When the stored value has no id, location is used as the id.
        id = (vo.id != null) ? vo.id : vo.location;
        name = vo.name;
        path = vo.path;
        version = vo.version;
        type = vo.type;
        downloadedDate = vo.downloadedDate;
        organism = vo.organism;
        location = vo.location;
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


    /**
     * @return the id
     */
    public String getId() {
        return id;
    }


    /**
     * @param id the id to set
     */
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
