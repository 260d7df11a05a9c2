/*
 * Pairs a DownloadedReferenceData with a location and a presence. Sorting, equality and hashing
 * use only the wrapped data, so two entries with the same data match whatever their location or
 * presence. presence starts at NOWHERE and grows through addPresence. Both location fields are
 * transient, so Java serialization skips them.
 */
package com.zalvevio.referencedata;

import com.zalvevio.datatypes.references.DownloadedReferenceData;

/**
 * This object holds ReferenceData and it's presence on the Server and/or local machine.
 */
public class ReferenceDataEntry implements Comparable<ReferenceDataEntry>{
  private DownloadedReferenceData referenceData;
  /**
   * Stays null when the one-argument constructor is used.
   */
  private transient ReferenceLocation location = null;
  private transient ReferenceLocation presence = ReferenceLocation.NOWHERE;
  
  public ReferenceDataEntry(DownloadedReferenceData downloadedReferenceData, ReferenceLocation location) {
    referenceData = downloadedReferenceData;
    this.location = location;
  }
  
  public ReferenceDataEntry(DownloadedReferenceData referenceData) {
    this.referenceData = referenceData;
  }

  public DownloadedReferenceData getReferenceData() {
    return referenceData;
  }

  public void setReferenceData(DownloadedReferenceData referenceData) {
    this.referenceData = referenceData;
  }
  public ReferenceLocation getLocation() {
    return location;
  }
  public void setLocation(ReferenceLocation location) {
    this.location=location;
  }

  @Override
  public int compareTo(ReferenceDataEntry o) {
    // Orders entries by their data alone; both entries need non-null data.
    return referenceData.compareTo(o.getReferenceData());
    
  }


  public boolean isPresent(){
    return presence != ReferenceLocation.NOWHERE;
  }
  
  /**
   * Merges LOCAL and SERVER into BOTH in either order. For example, SERVER then LOCAL gives BOTH,
   * and LOCAL twice stays LOCAL. A SERVER that does not meet LOCAL falls through to default, and
   * any other value, such as NOWHERE, replaces presence outright.
   */
  public void addPresence(ReferenceLocation presenceAtLocation) {
    switch (presenceAtLocation) {
    case LOCAL:
      if (presence == ReferenceLocation.SERVER){
        presence = ReferenceLocation.BOTH;
        break;
      }
      presence = presenceAtLocation;
      break;
    case SERVER:
      if (presence == ReferenceLocation.LOCAL){
        presence = ReferenceLocation.BOTH;
        break;
      }
    default:
      presence = presenceAtLocation;
      break;
    }
  }

  public ReferenceLocation getPresence() {
    return presence;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((referenceData == null) ? 0 : referenceData.hashCode());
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
    ReferenceDataEntry other = (ReferenceDataEntry) obj;
    if (referenceData == null) {
      if (other.referenceData != null)
        return false;
    } else if (!referenceData.equals(other.referenceData))
      return false;
    return true;
  }
  
  
}
