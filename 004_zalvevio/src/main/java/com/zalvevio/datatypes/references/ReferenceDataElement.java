/*
 * Describes one reference data entry with text attributes, two long sizes, a list of ElementItem
 * entries and a group id. Instances are built with the full constructor, or left blank by the
 * no-argument one and filled by restoreState. writeReplace and restoreState move every field to
 * and from a ReferenceDataElementValue. equals and hashCode cover all eleven fields, so two
 * elements are equal only when every attribute and the whole item list match.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataElementValue;

import java.io.ObjectStreamException;
import java.util.List;

public final class ReferenceDataElement implements Replaceable {
	private String name;
	private String organism;
	private String location;
	private String version;
	private String referenceId;
	private long onDiskSize;
	private long downloadSize;
	private String type;
	private String licenseUrl;
	private List<ElementItem> items;
	private String groupId;
	
	/**
	 * Leaves every reference field null and both sizes 0 until restoreState sets them.
	 */
	public ReferenceDataElement(){
	}
	
	/**
	 * Stores the arguments as given, with no null checks. The items list is kept by reference, so
	 * later changes made by the caller show through getItems and shift equals and hashCode.
	 */
	public ReferenceDataElement (
			String name, 
			String organism, 
			String location, 
			String version, 
			String referenceId,
			long onDiskSize,
			long downloadSize, 
			String type, 
			String licenseUrl,
			List<ElementItem> items,
			String groupId){
		this.name = name;
		this.organism = organism;
		this.location = location;
		this.version = version;
		this.referenceId = referenceId;
		this.onDiskSize = onDiskSize;
		this.downloadSize = downloadSize;
		this.type = type;
		this.licenseUrl = licenseUrl;
		this.items = items;
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}


	public String getOrganism() {
		return organism;
	}

	public String getLocation() {
		return location;
	}

	public String getVersion() {
		return version;
	}

	public String getReferenceId() {
		return referenceId;
	}
	
	public String getLicenseUrl() {
		return licenseUrl;
	}
	
	public long getOnDiskSize() {
		return onDiskSize;
	}
	
	public long getDownloadSize() {
		return downloadSize;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<ElementItem> getItems() {
		return items;
	}
	
	public String getGroupId() {
		return groupId;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Copies all eleven fields, groupId included. The items list is handed over by reference,
		// not copied.
		ReferenceDataElementValue item = new ReferenceDataElementValue();
		item.name = name;
		item.organism = organism;
		item.location = location;
		item.version = version;
		item.referenceId = referenceId;
		item.onDiskSize = onDiskSize;
		item.downloadSize = downloadSize;
		item.type = type;
		item.licenseUrl = licenseUrl;
		item.items = items;
		item.groupId = groupId;
		
		return item;
	}

	@Override
	public void restoreState(Object s) throws ObjectStreamException {
		// Expects exactly a ReferenceDataElementValue, and any other type fails the cast. The
		// assignments mirror writeReplace one to one, so a field added to one method must also be
		// added to the other.
		ReferenceDataElementValue item = (ReferenceDataElementValue) s;
		this.name = item.name;
		this.organism = item.organism;
		this.location = item.location;
		this.version = item.version;
		this.referenceId = item.referenceId;
		this.onDiskSize = item.onDiskSize;
		this.downloadSize = item.downloadSize;
		this.type = item.type;
		this.licenseUrl = item.licenseUrl;
		this.items = item.items;
		this.groupId = item.groupId;
	}
	
	@Override
	public String toString() {
		return "ReferenceDataElement [name=" + name + ", organism=" + organism + ", location=" + location + ", version=" + version + ", referenceId=" + referenceId + ", onDiskSize=" + onDiskSize + ", downloadSize=" + downloadSize + ", type=" + type + ", licenseUrl=" + licenseUrl + ", items=" + items + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each 64-bit size into an int by XOR of its high and low halves. For example, a
		// size of 4294967297 (2^32 + 1) has high half 1 and low half 1, which gives 0.
		result = prime * result + (int) (downloadSize ^ (downloadSize >>> 32));
		// The list hash is built from each ElementItem's name and path in order, so lists that are
		// equal also hash alike.
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		result = prime * result + ((licenseUrl == null) ? 0 : licenseUrl.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (onDiskSize ^ (onDiskSize >>> 32));
		result = prime * result + ((organism == null) ? 0 : organism.hashCode());
		result = prime * result + ((referenceId == null) ? 0 : referenceId.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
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
		ReferenceDataElement other = (ReferenceDataElement) obj;
		// The primitive sizes are compared directly with !=. Each reference field is then compared
		// with equals, where two nulls count as equal and a single null as unequal. The item lists
		// are compared element by element, in order.
		if (downloadSize != other.downloadSize)
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		if (licenseUrl == null) {
			if (other.licenseUrl != null)
				return false;
		} else if (!licenseUrl.equals(other.licenseUrl))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (onDiskSize != other.onDiskSize)
			return false;
		if (organism == null) {
			if (other.organism != null)
				return false;
		} else if (!organism.equals(other.organism))
			return false;
		if (referenceId == null) {
			if (other.referenceId != null)
				return false;
		} else if (!referenceId.equals(other.referenceId))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		return true;
	}
}
