/*
 * Holds one immutable table cell: a typed value, an optional background color and alignment, a
 * text for null, and optional references to an object and a report element. of turns a raw Java
 * value into a long, decimal or string cell value. getAlignOrDefault falls back to RIGHT for
 * numbers and LEFT for strings. For serialization, writeReplace flattens the cell into a
 * ReportTableCellValueObject, encoding the value type and alignment as integers through two
 * IntegerMap tables. REPLACER decodes those codes and rebuilds the cell, since restoreState is
 * unsupported.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.util.Map;

/** Immutable */
public class ReportTableCell implements Replaceable {

    
    private static final long serialVersionUID = 1L;
    
    
    public static final Replacer<ReportTableCellValueObject> REPLACER = new ReportTableCellValueObjectReplacer();
    
    
    private final ReportTableCellValue value;
    private final Color backgroundColor;
    private final ReportTableValueAlign align;
    /**
     * Text for a null value; this class stores, returns and serializes it but does no formatting
     * with it.
     */
    private final String nullRepr;
    
    /**
     * Optional references, all null when the cell is built by of; the element identifier is
     * serialized in its string form.
     */
    private final String referObjectId;
    private final String referObjectName;
    private final ReportElementIdentifier referReportElement;
    
    public ReportTableCell(ReportTableCellValue value, Color backgroundColor, ReportTableValueAlign align, String nullRepr,
                           String referObjectId, String referObjectName,
                           ReportElementIdentifier referReportElement) {
        this.value = value;
        this.backgroundColor = backgroundColor;
        this.align = align;
        this.nullRepr = nullRepr;
        this.referObjectId = referObjectId;
        this.referObjectName = referObjectName;
        this.referReportElement = referReportElement;
    }
    
    /**
     * Leaves the color, alignment, null text and references unset.
     */
    public ReportTableCell(ReportTableCellValue value) {
        this(value, null, null, null, null, null, null);
    }
    

    /**
     * Maps a raw value to a typed cell value. A NullType marker gives an empty cell of its kind,
     * with the format pattern looked up by the marker's type field. Long and Integer become long
     * cells; Double, Float and BigDecimal are converted through doubleValue into decimal cells;
     * anything else becomes its String.valueOf text. For example, Integer 7 uses a pattern keyed
     * on Integer.class, not one keyed on Long.class.
     */
    private static ReportTableCellValue getCellValue(Object value, final Map<Class<?>, String> classToFormatPattern, final String nanRep) {
        // Null is rejected so that every missing value carries its type through NullType.
        if (value == null) {throw new IllegalArgumentException("null is not permitted as a cell value. Use " + NullType.class.getCanonicalName() + " instead.");}
        if (value instanceof NullType) {
            NullType nt = (NullType)value;
            final String pattern = classToFormatPattern != null ? classToFormatPattern.get(((NullType) value).type) : null;
            switch(nt) {
            case DOUBLE:
                return new ReportTableDecimalCellValue(null, pattern, nanRep);
            case LONG:
                return new ReportTableLongCellValue(null, pattern);
            case STRING:
                // Null string cells share one constant instance.
                return ReportTableStringCellValue.NULL_STRING;
            default:
                throw new IllegalArgumentException("Unknown NullType" + value);
            }
        }
        // The lookup uses the exact runtime class, so a pattern keyed on Number or another
        // supertype does not match.
        final String pattern = classToFormatPattern != null ? classToFormatPattern.get(value.getClass()) : null;
        if (value instanceof Long || value instanceof Integer) {
            return new ReportTableLongCellValue(Long.valueOf(((Number) value).longValue()), pattern);
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            //TODO restrict decimal numbers to doubles, or allow BigDecimal as well?
            return new ReportTableDecimalCellValue(Double.valueOf(((Number) value).doubleValue()), pattern, nanRep);
        } else {
            return new ReportTableStringCellValue(String.valueOf(value));
        }
    }
    
    /**
     * Builds a cell with no explicit alignment and no references; color may be null.
     */
    public static ReportTableCell of(Object value, Color color, Map<Class<?>, String> classToFormatPattern, String nullRep, String nanRep) {
        ReportTableCellValue cellValue = getCellValue(value, classToFormatPattern, nanRep);
        ReportTableValueAlign align = null;
        String referObjectId = null;
        String referObjectName = null;
        ReportElementIdentifier referReportElement = null;
        return new ReportTableCell(cellValue, color, align, nullRep, referObjectId, referObjectName, referReportElement);
    }
    
    
    public ReportTableCellValue getValue() {
        return value;
    }
    
    public String getNullRepresentation() {
        return this.nullRepr;
    }
    
    public ReportTableValueAlign getAlign() {
        return align;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }
    
    /**
     * For example, an unaligned cell holding a long yields RIGHT, and one holding text yields
     * LEFT.
     */
    public ReportTableValueAlign getAlignOrDefault() {
        if (align != null) {return align;}
        return getDefaultAlign();
    }
    
    private ReportTableValueAlign getDefaultAlign() {
        // value must be non-null here; a type not listed in the switch reaches the throw below.
        ReportTableValueType type = value.getType();
        switch (type) {
        case DECIMAL:
        case LONG:
            return ReportTableValueAlign.RIGHT;
        case STRING:
            return ReportTableValueAlign.LEFT;
        }
        throw new IllegalArgumentException("Unexpected type");
    }
    
    
    public String getReferObjectId() {
        return referObjectId;
    }
    
    public String getReferObjectName() {
        return referObjectName;
    }
    
    public ReportElementIdentifier getReferReportElement() {
        return referReportElement;
    }
    
    
    /**
     * Integer codes written for each value type; writeReplace and the replacer both use this
     * table, so changing a code makes data written with the old code unreadable.
     */
    private static final IntegerMap<ReportTableValueType> VALUE_TYPE_MAP = IntegerMap.create(ReportTableValueType.class)
      .put(ReportTableValueType.DECIMAL, 1)
      .put(ReportTableValueType.LONG, 2)
      .put(ReportTableValueType.STRING, 5);
    
    /**
     * Code 0 stands for no explicit alignment; null works as a key here because the bidirectional
     * map is hash-based.
     */
    private static final IntegerMap<ReportTableValueAlign> ALIGN_MAP = IntegerMap.create(ReportTableValueAlign.class)
      .put(null, 0)
      .put(ReportTableValueAlign.LEFT, 1)
      .put(ReportTableValueAlign.RIGHT, 2)
      .put(ReportTableValueAlign.CENTER, 3);
    
    
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Copies the color, the type-specific format fields, the type and alignment codes, the null
     * text and the references, and lets the value write its own payload through writeValue. For
     * example, a long cell with pattern P and no alignment is written with type 2, align 0 and
     * formatPattern P.
     */
    @Override
    public ReportTableCellValueObject writeReplace() throws ObjectStreamException {
        
        ReportTableCellValueObject rv = new ReportTableCellValueObject();
        rv.backgroundColor = backgroundColor;
        
        // Only decimal and long cells carry a format pattern, and only decimal cells carry a NaN
        // text.
        switch(value.getType()) {
        case DECIMAL:
            ReportTableDecimalCellValue decimalValue = (ReportTableDecimalCellValue)value;
            rv.formatPattern = decimalValue.getFormatPattern();
            rv.nanRepr = decimalValue.getNaNRepresentation();
            break;
        case LONG:
            ReportTableLongCellValue longValue = (ReportTableLongCellValue)value;
            rv.formatPattern = longValue.getFormatPattern();
            break;
        default:
            // nothing
            break;
        }
        rv.type = VALUE_TYPE_MAP.getInteger(value.getType());
        
        rv.align = ALIGN_MAP.getInteger(align);
        rv.nullRepr = nullRepr;
        
        value.writeValue(rv);
        
        rv.referObjectId = referObjectId;
        rv.referObjectName = referObjectName;
        // The element identifier is stored as a string, which the replacer parses back; null stays
        // null.
        if (referReportElement != null) {rv.referReportElementIdentifier = referReportElement.getAsString();}
        
        return rv;
    }
    
    
    /**
     * Uses String.valueOf, so a null payload prints as the text null.
     */
    public String getValueAsString() {
        return String.valueOf(value.getValue());
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
    
    
    /**
     * Compares only the cell values, ignoring the color, alignment, null text and references; two
     * null values count as equal.
     */
    public boolean sameContentsAs(ReportTableCell that) {
        if(this.value!=null && that.value!=null) {return this.value.sameContentsAs(that.value);}
        return this.value==null && that.value==null;
    }
    
    private static class ReportTableCellValueObjectReplacer extends AbstractReplacer<ReportTableCellValueObject> {
        public ReportTableCellValueObjectReplacer() {
            super(ReportTableCell.class, ReportTableCellValueObject.class);
        }
        
        
        @Override
        public ReportTableCell getReplacementFor(ReportTableCellValueObject rv) {
            
            // Decodes the codes written by writeReplace; an unknown code throws
            // IllegalArgumentException from IntegerMap.
            ReportTableValueType type = VALUE_TYPE_MAP.getValue(rv.type);
            ReportTableCellValue value = fromValueObject(type, rv);
            ReportTableValueAlign align = ALIGN_MAP.getValue(rv.align);
            String referReportElementIdentifierString = rv.referReportElementIdentifier;
            ReportElementIdentifier referReportElement = (referReportElementIdentifierString != null)
                            ? new ReportElementIdentifier(referReportElementIdentifierString)
                            : null;
            
            return new ReportTableCell(
              value,
              rv.backgroundColor, align, rv.nullRepr, rv.referObjectId, rv.referObjectName, referReportElement);
        }
        
    }
    
    
    /**
     * Reads only the payload field for the given type, plus the format pattern, and for decimals
     * the NaN text.
     */
    private static ReportTableCellValue fromValueObject(ReportTableValueType type, ReportTableCellValueObject value) {
        
        switch (type) {
            case STRING:
                String stringValue = value.stringValue;
                return new ReportTableStringCellValue(stringValue);
            case DECIMAL:
                Double doubleValue = value.doubleValue;
                return new ReportTableDecimalCellValue(doubleValue, value.formatPattern, value.nanRepr);
            case LONG:
                Long longValue = value.longValue;
                return new ReportTableLongCellValue(longValue, value.formatPattern);
            default:
                throw new IllegalArgumentException("Unexpected type " + type);
        }
        
    }
    
    
}
