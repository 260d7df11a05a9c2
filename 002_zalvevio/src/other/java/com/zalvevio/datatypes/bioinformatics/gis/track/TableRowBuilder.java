/*
 * Assembles one table row laid out by a HeaderStructure. add2 places each key-value in its column:
 * single-value columns keep the last non-empty value, and multi-value columns gather their values
 * in order. build then packs each gathered list into a long, double or HtmlString multi-value
 * cell, and cellClassFor gives the cell class that build uses for a column.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.MultiValueTableCellDoubles;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.base.util.table.MultiValueTableCellLongs;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableRowBuilder {

   final private HeaderStructure header;
   final private ClcKeyValue[] cells;
   final private Map< Integer, List<Object>> multiValues = new HashMap<Integer, List<Object>>();
   final private Class<?>[] knownTypes;
   
   public TableRowBuilder(HeaderStructure header, Class<?> ...knownTypes) {
      this.header = header;
      this.knownTypes = knownTypes;
      this.cells = new ClcKeyValue[header.size()];
   }

   /**
    * A null or empty value only puts an empty placeholder in a column that is still unset, so it
    * never overwrites real data. In a multi-value column the placeholder is later replaced by
    * build: adding "" and then 3 gives a cell holding [3].
    */
   public void add2(ClcKeyValue clcKeyValue) {
      Integer columnIndex = header.getColumnIndex(clcKeyValue);
      if (clcKeyValue.getValue() == null || clcKeyValue.getValue().toString().equals("")) {
         if (cells[columnIndex] == null)
            cells[columnIndex] = new ClcKeyValue(clcKeyValue.getKey(), "");
      } else {
         Object value = convertValue(clcKeyValue, header.getColumnClass(columnIndex));
         if (header.isMultiValueColumn(columnIndex)) {
            if(multiValues.get(columnIndex)==null){
               multiValues.put(columnIndex, new ArrayList<Object>());
            }
            if (clcKeyValue.getValue() != null) {
               multiValues.get(columnIndex).add(value);
            }
         } else {
            cells[columnIndex] = new ClcKeyValue(clcKeyValue.getKey(), value);
         }
      }
   }

   /**
    * Only columns that gathered at least one value are replaced. Columns that got nothing stay
    * null or keep their placeholder, and the array returned is the builder's own.
    */
   public ClcKeyValue[] build() {
      for (Map.Entry< Integer, List<Object>> multiValue : multiValues.entrySet()) {
    	  int columnIndex = multiValue.getKey();
         List<Object> values = multiValue.getValue();
         Class<?> columnClass = header.getColumnClass(columnIndex);
         Object value;
         if (columnClass.equals(Long.class)) {
            long[] v = new long[values.size()];
            int i = 0;
            for (Object o : values) {
               v[i++] = (Long) o;
            }
            value = new MultiValueTableCellLongs(v);
         } else if (columnClass.equals(Double.class)) {
            double[] v = new double[values.size()];
            int i = 0;
            for (Object o : values) {
               v[i++] = (Double) o;
            }
            value = new MultiValueTableCellDoubles(v);
         } else {
            List<HtmlString> v = new ArrayList<HtmlString>();
            for (Object o : values) {
               v.add(toHtmlString(o));
            }
            value = new MultiValueTableCellHtmlStrings(v);
         }
         cells[columnIndex] = new ClcKeyValue(header.getColumnName(columnIndex), value);
      }
      return cells;
   }

   /**
    * The first match wins: a value of any known type is returned unchanged, then a recognised
    * HtmlString, then a conversion by column class. For a Long column, "42" becomes 42L and a
    * non-numeric string throws NumberFormatException. Strings in other columns only lose their
    * enclosing quotes.
    */
   private Object convertValue(ClcKeyValue clcKeyValue, Class<?> columnClass) {
      Object value = clcKeyValue.getValue();
      for (Class<?> type : knownTypes) {
         if (type.isAssignableFrom(value.getClass())) {
            return value;
         }
      }
      HtmlString htmlString = QualifierRecognizer.asHtmlStringWithOutReferenceInKey(clcKeyValue);
      if (htmlString != null) {
         return htmlString;
      }
      if (columnClass.equals(Long.class)) {
         if (value instanceof Long)
            return value;
         return Long.valueOf(value.toString());
      } else if (columnClass.equals(Double.class)) {
         if (value instanceof Double)
            return value;
         return Double.valueOf(value.toString());
      } else {
         if (value instanceof String) { // strip quotes enclosing the whole value
            return StringTools.removeQuotesOnlyIfPresentInBothEnds((String) value);
         }
         return value;
      }
   }

   private HtmlString toHtmlString(Object value) {
      return new HtmlString(value.toString());
   }

   /**
    * Must follow the same branches as build, so the class reported for a column matches the cell
    * that build actually puts in it.
    */
   static Class<?> cellClassFor(HeaderStructure header, int columnIndex) {
       Class<?> columnClass = header.getColumnClass(columnIndex);
        if (header.isMultiValueColumn(columnIndex)) {
            if (columnClass.equals(Long.class)) {
               return MultiValueTableCellLongs.class;
            } else if (columnClass.equals(Double.class)) {
               return MultiValueTableCellDoubles.class;
            } else {
               return MultiValueTableCellHtmlStrings.class;
            }
        } else {
           return columnClass;
        }

   }

}
