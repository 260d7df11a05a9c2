/*
 * Describes one downloaded reference data item by id, name, organism, type, location, version,
 * download date and storage path. equals and hashCode depend only on location, organism and
 * version, while compareTo orders by location and then version. When no path is stored, getPath
 * builds one as organism/location/version and keeps it. writeReplace swaps the object for a
 * ReferenceDataValue, and restoreState copies every field back from one.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataValue;

import java.io.ObjectStreamException;
import java.util.Date;

public class DownloadedReferenceData implements Replaceable, Comparable<DownloadedReferenceData>
{
  private static final long serialVersionUID = -6019143052518294782L;
  private Date downloadedDate;
  /**
   * String fields start empty rather than null; the date starts null.
   */
  private String id = "";
  private String version = "";
  private String path = "";
  private String name = "";
  private String organism = "";
  private String type = "";
  private String location = "";
  
  /**
   * Leaves path empty and downloadedDate null, so getPath derives the path on its first call.
   */
  public DownloadedReferenceData(String id, String name, String organism, String type, String location, String version)
  {
    this.id = id;
    this.name = name;
    this.organism = organism;
    this.type = type;
    this.location = location;
    this.version = version;
  }

  public DownloadedReferenceData(String id, String name, String organism, String type, String location, String version, Date downloadedDate, String path)
  {
    this.id = id;
    this.name = name;
    this.organism = organism;
    this.type = type;
    this.location = location;
    this.version = version;
    this.downloadedDate = downloadedDate;
    this.path = path;
  }

  public DownloadedReferenceData()
  {
  }

  public String getName()
  {
    return name;
  }

  public Date getDownloadedDate()
  {
    return downloadedDate;
  }

  public void setDownloadedDate(Date downloadedDate)
  {
    this.downloadedDate = downloadedDate;
  }

  public String getVersion()
  {
    return version;
  }

  public String getOrganism()
  {
    return organism;
  }

  public String getType()
  {
    return type;
  }

  public String getLocation()
  {
    return location;
  }

  /**
   * Joins the three parts with "/": organism "o", location "l" and version "2" give "o/l/2".
   */
  public static String getPath(String organism, String location, String version)
  {
    return organism + "/" + location + "/" + version;
  }

  public String getPath()
  {
    // The derived path is stored in the field, so later changes to organism, location or version
    // do not change it unless setPath replaces it.
    if (Null.isEmpty(path))
    {
      path = getPath(organism, location, version);
    }
    return path;
  }

  @Override
  public int compareTo(DownloadedReferenceData o)
  {
    // Uses plain string order, so version "10" sorts before "9"; a null location throws
    // NullPointerException.
    int compareTo = location.compareTo(o.location);
    if (compareTo != 0)
    {
      return compareTo;
    }
    return version.compareTo(o.getVersion());
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the same three fields that equals compares, so equal objects hash alike; id, name,
    // type, path and date are ignored by both.
    result = prime * result + ((location == null) ? 0 : location.hashCode());
    result = prime * result + ((organism == null) ? 0 : organism.hashCode());
    result = prime * result + ((version == null) ? 0 : version.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    DownloadedReferenceData other = (DownloadedReferenceData) obj;
    if (location == null)
    {
      if (other.location != null)
      {
        return false;
      }
    }
    else if (!location.equals(other.location))
    {
      return false;
    }
    if (organism == null)
    {
      if (other.organism != null)
      {
        return false;
      }
    }
    else if (!organism.equals(other.organism))
    {
      return false;
    }
    if (version == null)
    {
      if (other.version != null)
      {
        return false;
      }
    }
    else if (!version.equals(other.version))
    {
      return false;
    }
    return true;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException
  {
    ReferenceDataValue value = new ReferenceDataValue();
    value.id = id;
    value.name = name;
    // Reads the field rather than calling getPath, so a path that was never derived is stored as
    // it stands.
    value.path = path;
    value.organism = organism;
    value.version = version;
    value.type = type;
    value.downloadedDate = downloadedDate;
    value.location = location;
    return value;
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException
  {
    ReferenceDataValue v = (ReferenceDataValue) value;
    this.id = v.id != null ? v.id : v.location; // default to the location when no id was stored
    this.name = v.name;
    this.path = v.path;
    this.version = v.version;
    this.type = v.type;
    this.downloadedDate = v.downloadedDate;
    this.organism = v.organism;
    this.location = v.location;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setOrganism(String organism)
  {
    this.organism = organism;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }
  
  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public String toString()
  {
    return "DownloadedReferenceData [downloadedDate=" + downloadedDate + ", version=" + version + ", path=" + path + ", id=" + id + ", name=" + name + ", organism=" + organism + ", type="
        + type + ", location=" + location + "]";
  }
}
