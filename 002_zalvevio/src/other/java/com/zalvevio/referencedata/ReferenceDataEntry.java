/*
 * Pairs a downloaded reference data item with where it is kept; entries are ordered and compared
 * by the data alone. The assigned location and the storage state built by addLocation are separate
 * transient fields and take no part in equality, hashing or ordering.
 */
package com.zalvevio.referencedata;

import com.zalvevio.datatypes.references.DownloadedReferenceData;

public class ReferenceDataEntry implements Comparable<ReferenceDataEntry> {
	
	private DownloadedReferenceData data;
	private transient StorageLocation location;
	/**
	 * Starts as NOWHERE, so isStored is false until addLocation is called.
	 */
	private transient StorageLocation storageState = StorageLocation.NOWHERE; 
	
	public ReferenceDataEntry(DownloadedReferenceData data, StorageLocation location) {
		this.data = data;
		this.location = location;
	}

	public ReferenceDataEntry(DownloadedReferenceData data) {
		this.data = data;
	}
	
	public DownloadedReferenceData getData() {
		return data;
	}

	public void setData(DownloadedReferenceData data) {
		this.data = data;
	}
	
	public StorageLocation getLocation() {
		return location;
	}

	public void setLocation(StorageLocation location) {
		this.location = location;
	}

	/**
	 * Ordering follows the data's own compareTo, so this entry's data must be non-null here.
	 */
	@Override
	public int compareTo(ReferenceDataEntry other) {
		return data.compareTo(other.getData());
	}
	
	public boolean isStored(){
		return storageState != StorageLocation.NOWHERE;
	}
	
	/**
	 * Relies on case fall-through: adding LOCAL while the state is SERVER, or SERVER while it is
	 * LOCAL, gives BOTH, and adding BOTH or NOWHERE replaces the state outright.
	 */
	public void addLocation(StorageLocation location) {
		switch (location) {
		case LOCAL:
			if (storageState == StorageLocation.SERVER) {
				storageState = StorageLocation.BOTH;
				break;
			}
		case SERVER:
			if (storageState == StorageLocation.LOCAL) {
				storageState = StorageLocation.BOTH;
				break;
			}
		default:
			storageState = location;
			break;
		}
	}

	public StorageLocation getStorageState() {
		return storageState;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		ReferenceDataEntry other = (ReferenceDataEntry) obj;
		if (data == null) {
			if (other.data != null){
				return false;
			}
		} else if (!data.equals(other.data)){
			return false;
		}
		return true;
	}
}
