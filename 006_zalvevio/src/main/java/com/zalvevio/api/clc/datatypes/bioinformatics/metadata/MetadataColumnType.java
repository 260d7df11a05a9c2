package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnTypeValue;

import java.io.ObjectStreamException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Supported types of Metadata Columns.  Each type has an ID, a display name, and
 * a mapping between java values and an internal 64-bit long.
 * 
 * <p>The key mapping is a 1-1 mapping between a (subset of) the values of a type and
 * a subset of the non-negative signed 64-bit integers. The key mapping must be
 * defined over a set <em>K</em> of longs, such 
 * that:  
 * </p>
 * <ul>
 * <li><code>{@link #toKey(Object) toKey}(v) &ge; 0</code> 
 * <li><code>{@link #fromKey(long) fromKey}(toKey(v)).equals(v)</code>
 *      iff toKey(v) &isin; K (Clause A)
 * <li><code>{@link #nextKey(Object) x.nextKey}(fromKey(p)).equals(fromKey(p+1))</code>
 *      iff p+1&isin;K (Clause B)
 * </ul>
 *
 * @param <T> java class used to represent this type. 
 */
public abstract class MetadataColumnType<T> implements Replaceable {

    public interface MetadataConversionParameter {
    }
    
    /**
     * Fixed minute-precision pattern shared by DATE_TIME default parsing and formatting, so a
     * formatted value parses back to the same value; Locale.US keeps it independent of the default
     * locale.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    
    /* 
     * On the wire, each type is identified with a string ID.  The types are defined
     * here as the public constants SURROGATE_ID and STRING, BOOLEAN, etc., for Java API users,
     * and their IDs are defined as string constants here for the serialized forms.
     */
    private static final String SURROGATE_ID_KEY = "id";
    /**
     * These strings are the serialized form of each type and are matched in REPLACER; changing one
     * stops stored data from resolving.
     */
    private static final String STRING_KEY = "string";
    private static final String BOOLEAN_KEY = "boolean";
    private static final String DOUBLE_KEY = "double";
    private static final String LONG_KEY = "long";
    private static final String DATE_KEY = "date";
    private static final String DATE_TIME_KEY = "datetime";
    
    /**
     * Object literals are used here instead of full classes.
     */
    
    /**
     * {@link MetadataColumn} using this type contain 64-bit integer identifiers. 
     * Values are encoded as java {@link Long}s.
     */
    public final static MetadataColumnType<Long> SURROGATE_ID = new MetadataColumnType<>(SURROGATE_ID_KEY, "ID", Long.class) {

        @Override
        protected Long coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            // Only Long or a decimal String is accepted; an Integer or other Number is rejected.
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof String) {
                String s = (String) value;
                try {
                    return Long.valueOf(s);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected Long fromKey(long key) {
            // Identity mapping; a negative ID has a negative key, so nextKey rejects it.
            return key;
        }
        @Override
        protected long toKey(Long value) {
            return value;
        }
    };
    
    /**
     * {@link MetadataColumn} using this type contain text. Values are encoded as
     * java {@link String}s.  Strings holding a non-negative whole number map to
     * that number as their key.
     */
    public final static MetadataColumnType<String> STRING = new MetadataColumnType<>(STRING_KEY, "Text", String.class) {

        @Override
        protected String coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            // Date-times are formatted without seconds; every other non-null value is taken as its
            // toString text.
            if (value instanceof LocalDateTime time) {
                return StringTools.getDateAndTimeAsStringWithoutSeconds(time);
            }
            return value.toString();
        }

        @Override
        protected String fromKey(long key) {
            // Only canonical digit strings round-trip: "007" gets key 7, but key 7 gives back "7".
            return String.valueOf(key);
        }
        @Override
        protected long toKey(String value) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Non-numeric text has no key; negative numbers such as "-3" also get a negative
                // key and so have none.
                return -1;
            }
        }
    };

    /**
     * {@link MetadataColumn} using this type may contain yes / no values. Values are encoded as
     * java {@link Boolean}s.  All values can be easily converted to a long through their
     * key value.
     */
    public final static MetadataColumnType<Boolean> BOOLEAN = new MetadataColumnType<>(BOOLEAN_KEY, "Yes / No", Boolean.class) {

        @Override
        protected Boolean coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else if (value instanceof String) {
                // Matching ignores case and accepts only true/yes/false/no; "1" or "0" is
                // rejected.
                String s = ((String) value).toLowerCase();
                switch (s) {
                case "true":
                case "yes":
                    return true;
                case "false":
                case "no":
                    return false;
                default:
                    return null;
                }
            }
            return null;
        }

        @Override
        protected Boolean fromKey(long key) {
            // Only keys 0 and 1 exist, so nextKey(false) is true and nextKey(true) is null.
            if (key == 0) {
                return false;
            } else if (key == 1) {
                return true;
            }
            return null;
        }
        @Override
        protected long toKey(Boolean value) {
            return value ? 1 : 0;
        }

    };

    /**
     * {@link MetadataColumn} using this type may contain decimal numbers. Values are encoded as
     * java {@link Double Double-precision floating point numbers}s.  Integral values can be converted to a long through their
     * key value.
     */
    public final static MetadataColumnType<Double> DOUBLE = new MetadataColumnType<>(DOUBLE_KEY, "Decimal Number", Double.class) {

        @Override
        protected Double coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            if (value instanceof Number) {
                // Any Number is widened; a Long above 2^53 may lose precision here.
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                String s = ((String) value).toLowerCase();
                // Every comma becomes a dot, so "1,5" reads as 1.5, while "1,000.5" becomes
                // "1.000.5" and is rejected.
                if(MetadataColumnType.DecimalSeparator.COMMA.equals(conversionParameter)) {
                    s = StringTools.substituteCharacters(s, ',', '.');
                }
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected Double fromKey(long key) {
            // Keys too large to be told apart from their predecessor as a double have no value
            if ((double) (key - 1) == (double) key) {
                return null;
            }
            return (double) key;
        }
        @Override
        protected long toKey(Double value) {
            // Only whole values have keys: 2.5 and NaN give -1, and -3.0 gives the negative key
            // -3.
            if (value.longValue() != value.doubleValue()) {
                return -1;
            }
            return value.longValue();
        }

    };

    /**
     * {@link MetadataColumn} using this type may contain a 64-bit integer Values are encoded as
     * java {@link Long}s.  All values can be easily converted to floating-point representations
     * through their key value, with the same loss of precision as an unboxed conversion from
     * long to double.
     */
    public final static MetadataColumnType<Long> LONG = new MetadataColumnType<>(LONG_KEY, "Whole Number", Long.class) {

        @Override
        protected Long coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            if (value instanceof Byte || value instanceof Short || value instanceof Integer ||  value instanceof Long ) {
                // Integral boxed types widen to long exactly.
                return ((Number) value).longValue();
            } else if (value instanceof Number number) {
                long l = number.longValue();
                // Other Numbers are accepted only when whole, so 3.0 gives 3 and 3.5 is rejected;
                // the comparison is made in double.
                return l == (number.doubleValue()) ? l : null;
            } else if (value instanceof String) {
                String s = ((String) value).toLowerCase();
                try {
                    // Long.valueOf rejects "3.0" and "1e3"; only plain whole numbers are read.
                    return Long.valueOf(s);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected Long fromKey(long key) {
            return key;
        }
        @Override
        protected long toKey(Long value) {
            return value.longValue();
        }
    };

    /**
     * {@link MetadataColumn} using this type may contain a date.  
     * Values are encoded as java {@link LocalDate}s.  All values can be easily converted to a long through their
     * key value.
     */
    public final static MetadataColumnType<LocalDate> DATE = new MetadataColumnType<>(DATE_KEY, "Date", LocalDate.class) {

        @Override
        protected LocalDate coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            if (value instanceof LocalDate) {
                return (LocalDate) value;
            } else if (value instanceof LocalDateTime) {
                // The time of day is dropped.
                return ((LocalDateTime)value).toLocalDate();
            } else if (value instanceof String) {
                try {
                    // A DateParseFormat replaces the default ISO parse; any other parameter kind
                    // is ignored.
                    if (conversionParameter instanceof DateParseFormat) {
                        return ((DateParseFormat) conversionParameter).parse((String)value);
                    }
                    return LocalDate.parse((String) value);
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
            return null;
        }
        @Override
        protected LocalDate fromKey(long key) {
            try {
                // The key is the epoch day, so dates before the epoch have negative keys and
                // nextKey rejects them; days outside the supported year range give null.
                return LocalDate.ofEpochDay(key);
            } catch (DateTimeException ex) {
                return null;
            }
        }
        @Override
        protected long toKey(LocalDate value) {
            return value.toEpochDay();
        }

    };

    /**
     * {@link MetadataColumn} using this type may contain a date and time.  
     * Times are stored to the minute. Values are encoded as java {@link LocalDateTime}s.  
     * All values can be easily converted to a long through their date key value.
     */
    public final static MetadataColumnType<LocalDateTime> DATE_TIME = new MetadataColumnType<>(DATE_TIME_KEY, "Date and time", LocalDateTime.class) {

        @Override
        protected LocalDateTime coerceNotNull(Object value, MetadataConversionParameter conversionParameter) {
            if (value instanceof LocalDateTime) {
                // Truncating to the minute matches the precision of DATE_TIME_FORMATTER, so values
                // survive format and parse.
                return ((LocalDateTime) value).truncatedTo(ChronoUnit.MINUTES);
            } else if (value instanceof String) {
                try {
                    if (conversionParameter instanceof DateTimeParseFormat) {
                        return ((DateTimeParseFormat) conversionParameter).parse((String)value);
                    }
                    // Without a parameter the text must use a space between date and time, as in
                    // "yyyy-MM-dd HH:mm", not the ISO 'T'.
                    return LocalDateTime.parse((String) value, MetadataColumnType.DATE_TIME_FORMATTER).truncatedTo(ChronoUnit.MINUTES);
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
            return null;
        }
        
        @Override
        protected String format(LocalDateTime value) {
            // Used by asString, so text output has no seconds, unlike LocalDateTime.toString.
            return DATE_TIME_FORMATTER.format(value);
        }
        @Override
        protected LocalDateTime fromKey(long key) {
            try {
                // Keys count whole days, so all times on one day share a key; Clause A holds only
                // for midnight values, and nextKey of any time gives the next day's midnight.
                return LocalDate.ofEpochDay(key).atStartOfDay();
            } catch (DateTimeException ex) {
                return null;
            }
        }
        @Override
        protected long toKey(LocalDateTime value) {
            return value.toLocalDate().toEpochDay();
        }

    };
    
    /**
     * Private, so the constants here are the only instances; equals relies on that.
     */
    private MetadataColumnType(String id, String name, Class<T> type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }
    
    private final String id;
    private final String name;
    private final Class<T> type;
    
    /**
     * A unique ID for this MetadataColumnType, that identifies it for serialization purposes.
     * @return an ID
     */
    public final String id() {
        return id;
    }
    
    /**
     * @return a name suggested for display in user interfaces.
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the name of this MetadataColumnType.
     */
    public final String toString() {
        return name;
    }
    
    /**
     * The hashcode of the {@link #id() unique ID} of this instance.
     */
    public final int hashCode() {
        return id.hashCode();
    }
    /**
     * Two MetadataColumnTypes are equal if and only if they are identical, because
     * there is always one instance per IDs, and types should not be extended externally.
     * @param obj object to compare to this
     * @return <code>this == obj</code>
     */
    public final boolean equals(Object obj) {
        // Identity comparison; hashCode by id stays consistent because each id has exactly one
        // instance.
        return super.equals(obj);
    }

    public final Class<T> asClass() {
        return type;
    }
    
    public final boolean accepts(Object value) {
        return accepts(value, null);
    }

    public final boolean accepts(Object value, MetadataConversionParameter conversionParameter) {
        // Null and the empty string always count as acceptable missing values.
        if (value == null || "".equals(value)) {
            return true;
        }
        return null != coerceNotNull(value, conversionParameter);
    }

    public final T coerce(Object value) throws IllegalArgumentException {
        return coerce(value, null);
    }

    public final T coerce(Object value, MetadataConversionParameter conversionParameter) throws IllegalArgumentException {
        // Missing values become null; any other unacceptable value throws rather than returning
        // null.
        if (value == null || "".equals(value)) {
            return null;
        }

        T result = coerceNotNull(value, conversionParameter);
        if (result == null) {
            throw new IllegalArgumentException("Unacceptable " + name + " value: " + value);
        }
        return result;
    }

    public final String asString(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }

        // No conversion parameter is passed, so comma decimals or custom date formats are not read
        // here.
        T coercedValue = coerceNotNull(value, null);
        if (coercedValue == null) {
            throw new IllegalArgumentException("Unacceptable " + name + " value: " + value);
        }
        return format(coercedValue);
    }

    /**
     * Returns the next distinct value in the total ordering of key values 
     * for this type (Clause B).
     * @param prev a value of this type
     * @return a distinct value or <code>null</code> if <code>prev</code> is the 
     *         highest value.
     * @throws IllegalArgumentException if <code>prev</code> 
     *         is not a value in the codomain of the key function.
     */
    public final T nextKey(T prev) {
        if (prev == null) {
            // A null start gives the value of key 0: "0", false, 0.0, or the epoch day.
            return this.fromKey(0);
        }
        long p = toKey(prev);
        if (p < 0) {
            throw new IllegalArgumentException("Not a key: " + prev);
        }
        // Stops before p+1 would overflow into a negative key.
        if (p == Long.MAX_VALUE) {
            return null;
        }
        return this.fromKey(p+1);
    }
    

    /**
     * Default text form; DATE_TIME overrides it to drop seconds.
     */
    protected String format(T value) {
        return value.toString();
    }
    
    /**
     * Maps a value on this type to a nonnegative long such that each two non-equal
     * objects on this type have two different keys (Clause A).
     * The distinct keys of a given type are also ordered in the
     * same order as the objects of that type, according to calls to {@link #nextKey(Object)}.
     * 
     * @param value a value on this type.
     * @return A unique non-negative identifying long representing the object,
     *         or a negative value if the object has no key.
     */
    protected abstract long toKey(T value);

    /**
     * Maps a unique key to one of the objects of this type.  If there is no
     * object for the key, returns null. 
     * @param key a key value.
     * @return a value on this type.
     */
    protected abstract T fromKey(long key);

    /**
     * 
     * @param value any nonnull value.
     * @return <code>value</code> if it is an instance of {@link #asClass()},
     * a transformed object of that class, or <code>null</code> if
     * <code>value</code> is not acceptable.
     */
    protected abstract T coerceNotNull(Object value, MetadataConversionParameter conversionParameter);
    
    
    
    // Methods required to implement Replaceable
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only the id is written; REPLACER resolves it back to the shared constant, keeping
        // identity equality.
        MetadataColumnTypeValue dto = new MetadataColumnTypeValue();
        dto.id = id;
        return dto;
    }
    
    @Override
    public void restoreState(Object newData) throws ObjectStreamException {
       // Never used, because deserialization returns an existing constant instead of filling a new
       // one.
       throw new UnsupportedOperationException();
    }
    
    
    
    /**
     * The constant's text is its separator character; DOUBLE checks for COMMA only.
     */
    public enum DecimalSeparator implements MetadataConversionParameter {
        
        COMMA(","),
        DOT(".");
        
        private String name;
        
        private DecimalSeparator(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * This type defines allowed formats for parsing a date.
     */
    public enum DateParseFormat implements MetadataConversionParameter {

        /**
         * ISO must stay first because getDefault returns the first constant.
         */
        ISO("yyyy-M-d", "YYYY-MM-DD"),
        dmyyyy("d-M-yyyy", "DD-MM-YYYY"),
        mdyyyy("M-d-yyyy", "MM-DD-YYYY"),
        /**
         * Two-digit years use the formatter default, reading them as 2000 to 2099.
         */
        ymd("yy-M-d", "YY-MM-DD"),
        dmy("d-M-yy", "DD-MM-YY"),
        mdy("M-d-yy", "MM-DD-YY"),
        yyyymmdd("yyyyMMdd", "YYYYMMDD");

        private String format;
        private String display;

        private DateParseFormat(String format, String display) {
            this.format = format;
            this.display = display;
        }
        
        public DateTimeFormatter getFormatter() {
            return DateTimeFormatter.ofPattern(format);
        }
        
        public LocalDate parse(String string) throws DateTimeParseException {
            return parseDate(string, format);
        }
        
        public String getDisplay() {
            return display;
        }
        
        public String getFormat() {
            return format;
        }

        @Override
        public String toString() {
            return display;
        }

        public static LocalDate parseDate(String string, String format) throws DateTimeParseException {
            // Allow all separators to work together
            String parseFormat = format.replace('-', ' ').replace('/', ' ');
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(parseFormat);
            String parseString = string.replaceAll("[-./]+", " ");
            return LocalDate.parse(parseString, formatter);
        }

        public static DateParseFormat getDefault() {
            // Relies on ISO being declared first.
            return DateParseFormat.values()[0];
        }
    }

    /**
     * This type defines allowed formats for parsing a date and time.
     */
    public enum DateTimeParseFormat implements MetadataConversionParameter {

        /**
         * Declared first, so it is the default returned by getDefault.
         */
        ISO_24H("yyyy-M-d H:mm", "YYYY-MM-DD HH:MM"),
        dmyyyy_24H("d-M-yyyy H:mm", "DD-MM-YYYY HH:MM"),
        mdyyyy_24H("M-d-yyyy H:mm", "MM-DD-YYYY HH:MM"),
        ymd_24H("yy-M-d H:mm", "YY-MM-DD HH:MM"),
        dmy_24H("d-M-yy H:mm", "DD-MM-YY HH:MM"),
        mdy_24H("M-d-yy H:mm", "MM-DD-YY HH:MM"),
        yyyymmdd_24H("yyyyMMdd HHmm", "YYYYMMDD HHMM"),
        yyyymmdd24H("yyyyMMddHHmm", "YYYYMMDDHHMM"),
        ISO_12H("yyyy-M-d h:mm a", "YYYY-MM-DD H:MM AM/PM"),
        dmyyyy_12H("d-M-yyyy h:mm a", "DD-MM-YYYY H:MM AM/PM"),
        mdyyyy_12H("M-d-yyyy h:mm a", "MM-DD-YYYY H:MM AM/PM"),
        ymd_12H("yy-M-d h:mm a", "YY-MM-DD H:MM AM/PM"),
        dmy_12H("d-M-yy h:mm a", "DD-MM-YY H:MM AM/PM"),
        mdy_12H("M-d-yy h:mm a", "MM-DD-YY H:MM AM/PM");

        private String format;
        private String display;

        private DateTimeParseFormat(String format, String display) {
            this.format = format;
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
        
        public String getFormat() {
            return format;
        }
        
        public DateTimeFormatter getFormatter() {
            return DateTimeFormatter.ofPattern(format);
        }

        public LocalDateTime parse(String string) throws DateTimeParseException {
            return parseDateTime(string, format);
        }

        @Override
        public String toString() {
            return display;
        }
        
        public static LocalDateTime parseDateTime(String string, String format) throws DateTimeParseException {
            // Allow all separators to work together
            String parseFormat = format.replace('-', ' ').replace('/', ' ');
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(parseFormat);
            // Upper-casing lets lower-case am/pm match the 'a' field, and 'T' is folded into the
            // separators so ISO-style input with a 'T' also parses.
            String parseString = string.toUpperCase().replaceAll("[-./T]+", " ");
            return LocalDateTime.parse(parseString, formatter);
        }

        public static DateTimeParseFormat getDefault() {
            return DateTimeParseFormat.values()[0];
        }
    }
    
    static final Replacer<MetadataColumnTypeValue> REPLACER = new AbstractReplacer<>(MetadataColumnType.class, MetadataColumnTypeValue.class) {
        
        @Override
        public Replaceable getReplacementFor(MetadataColumnTypeValue val) {
            // Must list every ID constant; an unknown or new ID throws on deserialization.
            switch (val.id) {
                case SURROGATE_ID_KEY:
                    return SURROGATE_ID;
                case STRING_KEY:
                    return STRING;
                case BOOLEAN_KEY:
                    return BOOLEAN;
                case LONG_KEY:
                    return LONG;
                case DOUBLE_KEY:
                    return DOUBLE;
                case DATE_KEY:
                    return DATE;
                case DATE_TIME_KEY:
                    return DATE_TIME;
            }
            throw new IllegalArgumentException("Unknown value ID " + val.id);
        }
    };

    /**
     * Text is the default because every non-null value coerces to it.
     */
    public static MetadataColumnType<String> getDefault() {
        return STRING;
    }
}
