/*
 * Mutable holder of a role name, a list of items and a string annotation map, with comma-joined
 * descriptions of the item names. For serialization, writeReplace swaps the object for a
 * CustomReferenceDataElementValue, and restoreState reads the same three fields back. In both
 * directions the list and the map are handed over by reference, not copied.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataElementValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * NOT threadsafe.
 */
public class CustomReferenceDataElement implements Replaceable
{

  private static final long      serialVersionUID = 1L;

  private String                 role;
  private List<ElementItem>      items            = new ArrayList<ElementItem>();
  private Map<String, String>    annotationMap    = new HashMap<String, String>();

  /**
   * Keeps the given list itself, so later changes the caller makes to it show up here.
   */
  public CustomReferenceDataElement(String role, List<ElementItem> items)
  {
    this.role = role;
    this.items = items;
  }

  public CustomReferenceDataElement()
  {
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String location)
  {
    this.role = location;
  }

  public List<ElementItem> getItems()
  {
    return items;
  }

  public void setItems(List<ElementItem> items)
  {
    this.items = items;
  }

  /**
   * A repeated key overwrites the earlier value.
   */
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
  public CustomReferenceDataElementValue writeReplace() throws ObjectStreamException
  {
    CustomReferenceDataElementValue val = new CustomReferenceDataElementValue();
    val.role = this.role;
    val.items = this.items;
    val.annotationMap = this.annotationMap;
    return val;
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException
  {
    CustomReferenceDataElementValue val = (CustomReferenceDataElementValue) value;
    this.role = val.role;
    this.items = val.items;
    this.annotationMap = val.annotationMap;
  }

  public String getItemsDescription()
  {
    StringBuilder sb = new StringBuilder();
    for (ElementItem item : items)
    {
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      sb.append(item.getName());
    }
    return sb.toString();
  }

  /**
   * Stops after three names and appends how many are left: five items a to e give "a, b, c (+ 2)".
   * Exactly three items give "a, b, c" with no suffix, because the loop ends before a fourth pass
   * reaches the check. An empty list gives "".
   */
  public String getItemsDescriptionTruncate()
  {
    final int max = 3;
    int count = 0;
    StringBuilder sb = new StringBuilder();
    for (ElementItem item : items)
    {
      if (count == max)
      {
        sb.append(" (+ ").append(items.size() - max).append(")");
        break;
      }
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      sb.append(item.getName());
      ++count;
    }
    return sb.toString();
  }

  public boolean sameContentsAs(CustomReferenceDataElement that)
  {
    // Lists and maps are compared with their equals, so matching items depends on
    // ElementItem.equals. The argument must not be null.
    return new EqualsBuilder().append(role, that.role).append(items, that.items).append(annotationMap, that.annotationMap).isEquals();
  }
}
