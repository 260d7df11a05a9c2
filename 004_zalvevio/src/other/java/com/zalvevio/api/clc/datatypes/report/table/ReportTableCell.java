/*
 * Holds one report table cell: a typed value plus an optional background colour, alignment and
 * text for null values. The factory method of turns a raw object into the matching value subclass
 * and picks a format pattern by the object's class. getAlignOrDefault falls back to an alignment
 * based on the value type. For serialization, writeReplace flattens the cell into a
 * ReportTableCellValueObject, with the value type and alignment encoded as integers through two
 * static code tables. REPLACER rebuilds a cell from such an object using the same tables, so both
 * directions must use identical codes.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.util.Map;

public class ReportTableCell implements Replaceable
{
    private static final long serialVersionUID = 1L;
    /**
     * Rebuilds a cell from its serialized value object, since restoreState is not supported and
     * every field is final.
     */
    public static final Replacer<ReportTableCellValueObject> REPLACER;
    private final ReportTableCellValue value;
    private final Color backgroundColor;
    private final ReportTableValueAlign align;
    /**
     * Stored and serialized as given; this class never reads it itself.
     */
    private final String nullRepr;
    
    public ReportTableCell(final ReportTableCellValue value, final Color backgroundColor, final ReportTableValueAlign align, final String nullRepr) {
        this.value = value;
        this.backgroundColor = backgroundColor;
        this.align = align;
        this.nullRepr = nullRepr;
    }
    
    public ReportTableCell(final ReportTableCellValue reportTableCellValue) {
        this(reportTableCellValue, null, null, null);
    }
    
    /**
     * The map goes from Java class to format pattern, and s is the NaN text, which only decimal
     * values receive. Lookup uses the exact runtime class, so a pattern registered for Long does
     * not apply to an Integer. For example, Integer 7 with {Integer.class -> "#,##0"} gives a long
     * value 7 with that pattern.
     */
    private static ReportTableCellValue getCellValue(final Object o, final Map<Class<?>, String> map, final String s) {
        if (o == null) {
            throw new IllegalArgumentException("null is not permitted as a cell value. Use " + NullType.class.getCanonicalName() + " instead.");
        }
        if (o instanceof NullType) {
            // A NullType looks up its pattern by the class it carries; for example, DOUBLE looks
            // up Double.class.
            final String s2 = (map != null) ? map.get(((NullType)o).type) : null;
            switch ((NullType)o) {
                case STRING: {
                    return new ReportTableStringCellValue(null);
                }
                case DOUBLE: {
                    return new ReportTableDecimalCellValue(null, s2, s);
                }
                case LONG: {
                    return new ReportTableLongCellValue(null, s2);
                }
                default: {
                    throw new IllegalArgumentException("Unknown NullType" + o);
                }
            }
        }
        final String s3 = (map != null) ? map.get(o.getClass()) : null;
        // Integer widens to long. Float and BigDecimal are converted to double, and BigDecimal can
        // lose precision there. Every other type, Short and Boolean among them, becomes its
        // String.valueOf text.
        if (o instanceof Long || o instanceof Integer) {
            return new ReportTableLongCellValue(((Number)o).longValue(), s3);
        }
        if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
            return new ReportTableDecimalCellValue(((Number)o).doubleValue(), s3, s);
        }
        return new ReportTableStringCellValue(String.valueOf(o));
    }
    
    /**
     * The parameter s is the null representation and s2 is the NaN text. The alignment is left
     * null, so getAlignOrDefault chooses one from the value type.
     */
    public static ReportTableCell of(final Object o, final Color color, final Map<Class<?>, String> map, final String s, final String s2) {
        return new ReportTableCell(getCellValue(o, map, s2), color, null, s);
    }
    
    public ReportTableCellValue getValue() {
        return this.value;
    }
    
    public String getNullRepresentation() {
        return this.nullRepr;
    }
    
    public ReportTableValueAlign getAlign() {
        return this.align;
    }
    
    public Color getBackgroundColor() {
        return this.backgroundColor;
    }
    
    /**
     * Long and decimal values default to RIGHT and strings to LEFT; an explicit alignment always
     * wins.
     */
    public ReportTableValueAlign getAlignOrDefault() {
        return (this.align != null) ? this.align : this.getDefaultAlign();
    }
    
    private ReportTableValueAlign getDefaultAlign() {
        switch (this.value.getType()) {
            case LONG:
            case DECIMAL: {
                return ReportTableValueAlign.RIGHT;
            }
            case STRING: {
                return ReportTableValueAlign.LEFT;
            }
            default: {
                throw new IllegalArgumentException("Unexpected type");
            }
        }
    }
    
    /**
     * Filled in the static block. Type codes are DECIMAL 1, LONG 2 and STRING 5; alignment codes
     * are null 0, LEFT 1, RIGHT 2 and CENTER 3.
     */
    private static final IntegerMap<ReportTableValueType> VALUE_TYPE_MAP;
    private static final IntegerMap<ReportTableValueAlign> ALIGN_MAP;
    
    @Override
    public void restoreState(final Object o) throws ObjectStreamException {
        // Restoration goes through REPLACER, which builds a new cell instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ReportTableCellValueObject writeReplace() throws ObjectStreamException {
        final ReportTableCellValueObject reportTableCellValueObject = new ReportTableCellValueObject();
        reportTableCellValueObject.backgroundColor = this.backgroundColor;
        // Only numeric types carry a format pattern, and only DECIMAL carries NaN text; for STRING
        // both fields are left unset.
        switch (this.value.getType()) {
            case LONG: {
                reportTableCellValueObject.formatPattern = ((ReportTableLongCellValue)this.value).getFormatPattern();
                break;
            }
            case DECIMAL: {
                final ReportTableDecimalCellValue repTableDecCellVal = (ReportTableDecimalCellValue)this.value;
                reportTableCellValueObject.formatPattern = repTableDecCellVal.getFormatPattern();
                reportTableCellValueObject.nanRepr = repTableDecCellVal.getNaNRepresentation();
                break;
            }
        }
        reportTableCellValueObject.type = ReportTableCell.VALUE_TYPE_MAP.getInteger(this.value.getType());
        // The raw field is encoded, not getAlignOrDefault, so a cell without an explicit alignment
        // writes 0 and comes back with null.
        reportTableCellValueObject.align = ReportTableCell.ALIGN_MAP.getInteger(this.align);
        reportTableCellValueObject.nullRepr = this.nullRepr;
        // Each value subclass fills its own field: doubleValue, longValue or stringValue.
        this.value.writeValue(reportTableCellValueObject);
        return reportTableCellValueObject;
    }
    
    /**
     * Inverse of writeValue together with the type switch in writeReplace: it reads the field and
     * pattern that the given type wrote.
     */
    private static ReportTableCellValue fromValueObject(final ReportTableValueType reportTableValueType, final ReportTableCellValueObject reportTableCellValueObject) {
        switch (reportTableValueType) {
            case DECIMAL: {
                return new ReportTableDecimalCellValue(reportTableCellValueObject.doubleValue, reportTableCellValueObject.formatPattern, reportTableCellValueObject.nanRepr);
            }
            case LONG: {
                return new ReportTableLongCellValue(reportTableCellValueObject.longValue, reportTableCellValueObject.formatPattern);
            }
            case STRING: {
                return new ReportTableStringCellValue(reportTableCellValueObject.stringValue);
            }
            default: {
                throw new IllegalArgumentException("Unexpected type " + reportTableValueType);
            }
        }
    }
    
    @Override
    public String toString() {
        // Prints "null" when the value holds null, as it does for cells built from a NullType.
        return String.valueOf(this.value.getValue());
    }
    
    static {
        REPLACER = new ReportTableCellValueObjectReplacer();
        // Changing a code here means an object written with the old code either fails the lookup
        // or decodes to a different constant.
        VALUE_TYPE_MAP = IntegerMap.<ReportTableValueType>create(ReportTableValueType.class).put(ReportTableValueType.DECIMAL, 1).put(ReportTableValueType.LONG, 2).put(ReportTableValueType.STRING, 5);
        ALIGN_MAP = IntegerMap.<ReportTableValueAlign>create(ReportTableValueAlign.class).put((ReportTableValueAlign)null, 0).put(ReportTableValueAlign.LEFT, 1).put(ReportTableValueAlign.RIGHT, 2).put(ReportTableValueAlign.CENTER, 3);
    }
    
    private static class ReportTableCellValueObjectReplacer extends AbstractReplacer<ReportTableCellValueObject>
    {
        public ReportTableCellValueObjectReplacer() {
            super(ReportTableCell.class, ReportTableCellValueObject.class);
        }
        
        @Override
        public ReportTableCell getReplacementFor(final ReportTableCellValueObject reportTableCellValueObject) {
            // An unknown type or alignment code makes IntegerMap throw IllegalArgumentException,
            // so no partial cell is built.
            final ReportTableCellValue fromValueObject = ReportTableCell.fromValueObject(ReportTableCell.VALUE_TYPE_MAP.getValue(reportTableCellValueObject.type), reportTableCellValueObject);
            final ReportTableValueAlign align = ReportTableCell.ALIGN_MAP.getValue(reportTableCellValueObject.align);
            return new ReportTableCell(fromValueObject, reportTableCellValueObject.backgroundColor, align, reportTableCellValueObject.nullRepr);
        }
    }
}
