/*
 * Holds auxiliary column name/value pairs, grouped per name index, and converts them to and from
 * one string. Groups are joined by ';', pairs within a group by '&', and each column name and
 * value by '='. Each name and value goes through encode, which writes null as the placeholder
 * "null". decode turns that placeholder back into null. deserializeFromString throws
 * MultiPlexAuxiliaryValuesSerializeException when an entry splits into zero or more than two
 * parts.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.clc.util.EncodingUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiPlexAuxiliaryValues {
  private static final String PER_NAME_SEPARATOR = ";";
  private static final String PER_VALUE_SEPARATOR = "&";
  private static final String COLUMN_NAME_VALUE_SEPARATOR = "=";
  private static final String NULL_VALUE_PLACEHOLDER = "null";

  // All values, first index corresponds to index in name list, second index corresponds to index in value list.
  private final List<List<MultiPlexAuxiliaryValue>> allValues;

  /**
   * The given list is stored as is, not copied.
   */
  public MultiPlexAuxiliaryValues(List<List<MultiPlexAuxiliaryValue>> allValues) {
    this.allValues = allValues;
  }

  List<List<MultiPlexAuxiliaryValue>> getAllValues() {
    return allValues;
  }

  public List<MultiPlexAuxiliaryValue> getByNameIndex(int index) {
    return allValues.get(index);
  }

  /**
   * For example, [[(a,x),(b,null)],[(c,y)]] becomes enc(a)=enc(x)&enc(b)=null;enc(c)=enc(y).
   */
  public String serializeToString() throws MultiPlexAuxiliaryValuesSerializeException {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<allValues.size(); i++) {
      if (i>0) {
        sb.append(PER_NAME_SEPARATOR);
      }
      List<MultiPlexAuxiliaryValue> values = allValues.get(i);
      // name=rawValue&name2=otherRawValue
      for (int j=0; j<values.size(); j++) {
        if (j>0) {
          sb.append(PER_VALUE_SEPARATOR);
        }
        MultiPlexAuxiliaryValue auxValue = values.get(j);
        // name
        String columnName = auxValue.getColumnName();
        sb.append(encode(columnName));
        // =rawValue
        String columnValue = auxValue.getColumnValue();
        sb.append(COLUMN_NAME_VALUE_SEPARATOR);
        sb.append(encode(columnValue));
      }
    }
    return sb.toString();
  }

  public static MultiPlexAuxiliaryValues deserializeFromString(String s) throws MultiPlexAuxiliaryValuesSerializeException {
    // StringUtils.split drops empty tokens, so repeated, leading or trailing separators create no
    // empty groups or entries, and an empty input yields no groups.
    String[] perNames = StringUtils.split(s, PER_NAME_SEPARATOR);
    List<List<MultiPlexAuxiliaryValue>> allValues = new ArrayList<>(perNames.length);
    // Split all values per name index:
    for (String perName : perNames) {
      // name=rawValue&name2=otherRawValue
      // Split into name-and-values:
      String[] perValues = StringUtils.split(perName, PER_VALUE_SEPARATOR);
      List<MultiPlexAuxiliaryValue> values = new ArrayList<>(perValues.length);
      for (String perValue : perValues) {
        String[] nameAndValue = StringUtils.split(perValue, COLUMN_NAME_VALUE_SEPARATOR);
        // An entry with more than one '=' is rejected, and so is one made only of '=' characters,
        // which splits into zero parts.
        if (nameAndValue.length == 0 || nameAndValue.length > 2) {
          throw new MultiPlexAuxiliaryValuesSerializeException("Unexpected name-value: " + perValue);
        }
       String columnName = decode(nameAndValue[0]);
        String columnValue;
        if (nameAndValue.length == 2) {
          columnValue = decode(nameAndValue[1]);
        } else {
          // Separates "name=" (an empty value) from a bare "name" (a null value).
          if (perValue.contains(COLUMN_NAME_VALUE_SEPARATOR)) {
            // If the input ends with '=', then the value is empty
            columnValue = "";
          } else {
            columnValue = null;
          }
        }
        values.add(new MultiPlexAuxiliaryValue(columnName, columnValue));
      }
      allValues.add(values);
    }
    return new MultiPlexAuxiliaryValues(allValues);
  }

  private static String encode(String s) {
    if (s == null) {
      return NULL_VALUE_PLACEHOLDER;
    }
    return EncodingUtil.encode(s);
  }

  /**
   * The placeholder is checked before EncodingUtil, so the text "null" always decodes to null.
   */
  private static String decode(String s) {
    if (NULL_VALUE_PLACEHOLDER.equals(s)) {
      return null;
    }
    return EncodingUtil.decode(s);
  }

}
