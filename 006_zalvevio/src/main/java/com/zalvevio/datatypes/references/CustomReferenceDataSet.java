/*
 * Mutable reference data set made of an id, a name, a description, a creation date, a lock flag, a
 * version, annotations and an ordered list of CustomReferenceDataElement. writeReplace and
 * restoreState move all of these except version through a CustomReferenceDataSetValue, sharing the
 * list and map references. sameContentsAs gives a deep, order-sensitive comparison by calling each
 * element's own sameContentsAs. The description methods join element roles or item names for
 * display in the CustomReferenceDataSets table.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataSetValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * NOT threadsafe
 */
public class CustomReferenceDataSet implements Replaceable
{

  private static final long                  serialVersionUID = 1L;

  private String                             id;
  private String                             name;
  private String                             description;
  private Date                               createdDate;
  private boolean                            locked;
  private List<CustomReferenceDataElement>   elements         = new ArrayList<CustomReferenceDataElement>();
  private Map<String, String>                annotationMap    = new HashMap<String, String>();

  /**
   * Starts at 1 and changes only through setVersion; writeReplace and restoreState do not carry
   * it, though sameContentsAs compares it.
   */
  private long                               version          = 1;

  /**
   * Stores the given elements list itself; version stays 1 and the annotations start empty.
   */
  public CustomReferenceDataSet(String id, String name, String description, Date createdDate, List<CustomReferenceDataElement> elements)
  {
    super();
    this.id = id;
    this.name = name;
    this.description = description;
    this.createdDate = createdDate;
    this.elements = elements;
  }

  public CustomReferenceDataSet()
  {
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public Date getCreatedDate()
  {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate)
  {
    this.createdDate = createdDate;
  }

  public List<CustomReferenceDataElement> getElements()
  {
    return elements;
  }

  public void setElements(List<CustomReferenceDataElement> elements)
  {
    this.elements = elements;
  }

  public long getVersion()
  {
    return version;
  }

  public void setVersion(long version)
  {
    this.version = version;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public void setAnnotation(String key, String value)
  {
    this.annotationMap.put(key, value);
  }

  public String getAnnotation(String key)
  {
    return this.annotationMap.get(key);
  }

  public boolean hasAnnotation(String key)
  {
    return this.annotationMap.containsKey(key);
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException
  {
    // The cast throws ClassCastException if the value is not a CustomReferenceDataSetValue.
    CustomReferenceDataSetValue val = (CustomReferenceDataSetValue) value;
    this.id = val.id;
    this.name = val.name;
    this.description = val.description;
    this.createdDate = val.createdDate;
    this.elements = val.elements;
    this.locked = val.locked;
    this.annotationMap = val.annotationMap;
  }

  @Override
  public CustomReferenceDataSetValue writeReplace() throws ObjectStreamException
  {
    CustomReferenceDataSetValue val = new CustomReferenceDataSetValue();
    val.id = this.id;
    val.name = this.name;
    val.description = this.description;
    val.createdDate = this.createdDate;
    val.elements = this.elements;
    val.locked = this.locked;
    val.annotationMap = this.annotationMap;
    return val;
  }

  public boolean sameContentsAs(CustomReferenceDataSet that)
  {
    // Scalar fields are compared first, so the map and element checks run only when these agree;
    // version is included here.
    boolean fieldEquals = new EqualsBuilder().append(id, that.id).append(name, that.name).append(description, that.description).append(createdDate, that.createdDate)
        .append(locked, that.locked).append(version, that.version).isEquals();
    if (!fieldEquals)
    {
      return false;
    }
    boolean annotationMapEquals = annotationMap.equals(that.annotationMap);
    if (!annotationMapEquals)
    {
      return false;
    }
    // Elements are matched by position, so the same elements in a different order do not count as
    // the same contents.
    List<CustomReferenceDataElement> thatElements = that.elements;
    if (elements.size() != thatElements.size())
    {
      return false;
    }
    for (int i = 0; i < elements.size(); ++i)
    {
      CustomReferenceDataElement thisElement = elements.get(i);
      CustomReferenceDataElement thatElement = thatElements.get(i);
      // Uses the element's sameContentsAs rather than equals, which CustomReferenceDataElement
      // does not override.
      if (!thisElement.sameContentsAs(thatElement))
      {
        return false;
      }
    }
    return true;

  }

  /**
   * Joins roles with ", " in list order; an empty list gives "".
   */
  public String getRolesDescription()
  {
    StringBuilder sb = new StringBuilder();
    for (CustomReferenceDataElement each : elements)
    {
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      sb.append(each.getRole());
    }
    return sb.toString();
  }

  /**
   * Separates elements with "; " and their items with ", ": two elements with items [a, b] and [c]
   * give "a, b; c".
   */
  public String getItemsDescription()
  {
    StringBuilder sb = new StringBuilder();
    for (CustomReferenceDataElement each : elements)
    {
      if (sb.length() > 0)
      {
        sb.append("; ");
      }
      sb.append(each.getItemsDescription());
    }
    return sb.toString();
  }

  @Override
  public String toString()
  {
    // Prints as "name (id)"; a null name or id prints as "null".
    return name + " (" + id + ")";
  }

}
