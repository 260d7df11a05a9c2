/*
 * Defines a closed set of column value types for metadata tables. Each type is a shared anonymous
 * subclass that converts arbitrary input into one Java type. The public accepts, coerce and
 * asString methods treat null and the empty string as an empty cell. For any other input they
 * delegate to the subclass's coerceNotNull, where a null result means the input is unacceptable.
 * nextKey steps through a sequence of values by mapping each one to a non-negative long with toKey
 * and back with fromKey. For serialization a type is written as a MetadataColumnTypeValue holding
 * only its id, and REPLACER returns the matching shared constant for that id, which identity-based
 * equals relies on.
 */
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

public abstract class MetadataColumnType<T> implements Replaceable {

    /**
     * Minute-precision pattern shared by DATE_TIME for parsing strings when no DateTimeParseFormat
     * is given and for format, so asString output can be parsed back by the same type.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
          DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * These ids are what writeReplace stores; the REPLACER switch must list each of them, since it
     * throws for any id it does not know.
     */
    private static final String SURROGATE_ID_KEY = "id";
    private static final String STRING_KEY = "string";
    private static final String BOOLEAN_KEY = "boolean";
    private static final String DOUBLE_KEY = "double";
    private static final String LONG_KEY = "long";
    private static final String DATE_KEY = "date";
    private static final String DATE_TIME_KEY = "datetime";

    /**
     * Accepts only Long or a decimal string; other Number types such as Integer return null here,
     * unlike LONG. Keys map one-to-one, so nextKey(5L) gives 6L.
     */
    public static final MetadataColumnType<Long> SURROGATE_ID = new MetadataColumnType<Long>(SURROGATE_ID_KEY, "ID", Long.class) {

        @Override
        protected Long coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof Long) {
                return (Long) value;
            }
            if (value instanceof String) {
                String string = (String) value;
                try {
                    return Long.valueOf(string);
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
        protected long toKey(Long $) {
            return $;
        }

    };

    /**
     * Accepts any non-null value; LocalDateTime is rendered without seconds through StringTools
     * and everything else through toString.
     */
    public static final MetadataColumnType<String> STRING = new MetadataColumnType<String>(STRING_KEY, "Text", String.class) {

        @Override
        protected String coerceNotNull(Object value, MetadataConversionParameter parameter) {
            
          if( value instanceof LocalDateTime ){
              return StringTools.getDateAndTimeAsStringWithoutSeconds( (LocalDateTime) value );
          }
            
            return value.toString();
        }

        @Override
        protected String fromKey(long key) {
            return String.valueOf(key);
        }

        // Only decimal strings are keys: nextKey("7") gives "8", while "abc" maps to -1 and "-3"
        // maps to -3, and nextKey throws for both because the key is negative.
        @Override
        protected long toKey(String $) {
            try {
                return Long.parseLong($);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

    };

    /**
     * Strings are matched case-insensitively against true/yes and false/no; anything else,
     * including numbers, yields null and is therefore unacceptable.
     */
    public static final MetadataColumnType<Boolean> BOOLEAN = new MetadataColumnType<Boolean>(BOOLEAN_KEY, "Yes / No", Boolean.class) {
        @Override
        protected Boolean coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
            if (value instanceof String) {
                switch (((String) value).toLowerCase()) {
                    case "true":
                    case "yes":
                        return true;
                    case "false":
                    case "no":
                        return false;
                    default:
                        break;
                }
            }

            return null;
        }

        // The key sequence has only two values: nextKey(null) gives false (key 0), nextKey(false)
        // gives true (key 1), and nextKey(true) asks for key 2, which returns null.
        @Override
        protected Boolean fromKey(long key) {
            if (key == 0) {
                return false;
            }
            if (key == 1) {
                return true;
            }
            return null;
        }

        @Override
        protected long toKey(Boolean $) {
            return $ ? 1 : 0;
        }

    };

    /**
     * Any Number is widened to double. Strings are parsed after lowercasing, and with
     * DecimalSeparator.COMMA every comma becomes a dot, so "1,5" gives 1.5. With DOT or no
     * parameter, "1,5" fails and yields null.
     */
    public static final MetadataColumnType<Double> DOUBLE = new MetadataColumnType<Double>(DOUBLE_KEY, "Decimal Number", Double.class) {

        @Override
        protected Double coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                String string = ((String) value).toLowerCase();
                if (DecimalSeparator.COMMA.equals(parameter)) {
                    string = StringTools.substituteCharacters(string, ',', '.');
                }
                try {
                    return Double.parseDouble(string);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected Double fromKey(long key) {
            // keys too large to be told apart from their predecessor as a double are not representable
            return ((double) (key - 1) == (double) key) ? null : (double) key;
        }

        // Only whole values are keys: 3.0 maps to 3, but 2.5 truncates to 2, which differs from
        // 2.5, so it maps to -1 and nextKey throws.
        @Override
        protected long toKey(Double $) {
            return ($.longValue() == $.doubleValue()) ? $.longValue() : -1;
        }

    };

    /**
     * Integral boxed types widen directly. Other Numbers are accepted only when they hold a whole
     * value, so 4.0 gives 4 while 4.5 gives null. Strings must be plain decimal longs.
     */
    public static final MetadataColumnType<Long> LONG = new MetadataColumnType<Long>(LONG_KEY, "Whole Number", Long.class) {

        @Override
        protected Long coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof Byte ||
                value instanceof Short ||
                value instanceof Integer ||
                value instanceof Long) {
                return ((Number) value).longValue();
            }
            if (value instanceof Number) {
                long k = ((Number) value).longValue();
                return (k == ((Number) value).doubleValue()) ? k : null;
            }
            if (value instanceof String) {
                String string = ((String) value).toLowerCase();
                try {
                    return Long.valueOf(string);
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
        protected long toKey(Long $) {
            return $;
        }

    };

    /**
     * A LocalDateTime loses its time of day. Strings use the given DateParseFormat, or ISO
     * LocalDate.parse when the parameter is anything else. A parse failure means unacceptable
     * rather than an exception.
     */
    public static final MetadataColumnType<LocalDate> DATE = new MetadataColumnType<LocalDate>(DATE_KEY, "Date", LocalDate.class) {

        @Override
        protected LocalDate coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof LocalDate) {
                return (LocalDate) value;
            }
            if (value instanceof LocalDateTime) {
                return ((LocalDateTime) value).toLocalDate();
            }

            if (value instanceof String) {
                try {
                    if (parameter instanceof DateParseFormat) {
                        return ((DateParseFormat) parameter).parse((String) value);
                    } else {
                        return LocalDate.parse((String) value);
                    }
                } catch (DateTimeParseException ex) {
                    return null;
                }
            }

            return null;
        }

        // Keys are epoch days, so nextKey(null) gives epoch day 0 and nextKey(d) gives the
        // following day. Dates before the epoch have negative keys and make nextKey throw.
        // Out-of-range days yield null.
        @Override
        protected LocalDate fromKey(long key) {
            try {
              return LocalDate.ofEpochDay(key);
            } catch (DateTimeException ex) {
                return null;
            }
          }

        @Override
        protected long toKey(LocalDate $) {
            return $.toEpochDay();
        }

    };

    /**
     * Values are truncated to whole minutes. A LocalDate is not accepted, unlike DATE, which
     * accepts LocalDateTime. Strings use the given DateTimeParseFormat, or DATE_TIME_FORMATTER
     * otherwise.
     */
    public static final MetadataColumnType<LocalDateTime> DATE_TIME = new MetadataColumnType<LocalDateTime>(DATE_TIME_KEY, "Date and time", LocalDateTime.class) {

        @Override
        protected LocalDateTime coerceNotNull(Object value, MetadataConversionParameter parameter) {
            if (value instanceof LocalDateTime) {
                return ((LocalDateTime) value).truncatedTo(ChronoUnit.MINUTES);
            }

            if (value instanceof String) {
                try {
                    if (parameter instanceof DateTimeParseFormat) {
                        return ((DateTimeParseFormat) parameter).parse((String) value);
                    } else {
                        return LocalDateTime.parse((String) value, DATE_TIME_FORMATTER).truncatedTo(ChronoUnit.MINUTES);
                    }
                } catch (DateTimeParseException ex) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected String format(LocalDateTime $) {
            return DATE_TIME_FORMATTER.format($);
        }

        @Override
        protected LocalDateTime fromKey(long key) {
            try {
              return LocalDate.ofEpochDay(key).atStartOfDay();
            } catch (DateTimeException ex) {
                return null;
            }
          }

        // Keys count whole days, so the time of day is dropped: nextKey on any time during a day
        // gives midnight at the start of the next day.
        @Override
        protected long toKey(LocalDateTime $) {
            return $.toLocalDate().toEpochDay();
        }

    };

    /**
     * id is the serialized identity, name is display text used by toString and the error messages,
     * and type is the Java class that coerce returns.
     */
    private final String id;
    private final String name;
    private final Class<T> type;

    /**
     * A private constructor restricts subclasses to those declared inside this class, which are
     * the seven constants above.
     */
    private MetadataColumnType(String id, String name, Class<T> type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public final String id() {
        return id;
    }

    @Override
    public final String toString() {
        return name;
    }

    /**
     * Hashing on id agrees with identity equals, because equal instances are the same object and
     * therefore share an id.
     */
    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    /**
     * Equality is identity, so two types are equal only when they are the same shared constant.
     */
    @Override
    public final boolean equals(Object $) {
        return super.equals($);
    }

    public final Class<T> asClass() {
        return type;
    }

    public final boolean accepts(Object v) {
        return accepts(v, null);
    }

    /**
     * Empty input always passes. Other input passes when coerceNotNull produces a value, so
     * accepts(v, p) is true exactly when coerce(v, p) would not throw for non-empty v.
     */
    public final boolean accepts(Object v, MetadataConversionParameter parameter) {
        if (v == null || "".equals(v)) {
            return true;
        }
        return coerceNotNull(v, parameter) != null;
    }

    public final T coerce(Object v) {
        return coerce(v, null);
    }

    /**
     * Unacceptable input throws with the display name, for example BOOLEAN.coerce("maybe") fails
     * with "Unacceptable Yes / No value: maybe".
     */
    public final T coerce(Object v, MetadataConversionParameter parameter) {
        if (v == null || "".equals(v)) {
            return null;
        }
        T $ = coerceNotNull(v, parameter);
        if ($ == null) {
            throw new IllegalArgumentException("Unacceptable " + name + " value: " + v);
        }
        return $;
    }

    /**
     * Always coerces with a null parameter, so comma decimals and custom date layouts are rejected
     * here. The result goes through format, so DOUBLE.asString("2") gives "2.0".
     */
    public final String asString(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        T $ = coerceNotNull(v, null);
        if ($ == null) {
            throw new IllegalArgumentException("Unacceptable " + name + " value: " + v);
        }
        return format($);
    }

    /**
     * A null previous starts the sequence at key 0. Negative keys mark values outside the
     * sequence. Long.MAX_VALUE ends it, because p + 1 would wrap to Long.MIN_VALUE. fromKey may
     * also return null when the next key has no value.
     */
    public final T nextKey(T previous) {
        if (previous == null) {
            return fromKey(0);
        }
        long p = toKey(previous);
        if (p < 0) {
            throw new IllegalArgumentException("Not a key: " + previous);
        }
        if (p == Long.MAX_VALUE) {
            return null;
        }

        return fromKey(p + 1);
    }

    /**
     * Returns null when the key has no corresponding value of this type.
     */
    protected abstract T fromKey(long key);

    /**
     * A negative result marks a value that cannot take part in the key sequence.
     */
    protected abstract long toKey(T $);

    /**
     * Only DATE_TIME overrides this, to get its minute-precision pattern.
     */
    protected String format(T $) {
        return $.toString();
    }

    /**
     * v is never null or the empty string here, and parameter may be null. Returning null, rather
     * than throwing, signals unacceptable input to both accepts and coerce.
     */
    protected abstract T coerceNotNull(Object v, MetadataConversionParameter parameter);

    /**
     * A parameter is passed through unchanged to coerceNotNull; each type reacts only to the
     * parameter kind it checks for and ignores the rest.
     */
    public interface MetadataConversionParameter {
    }

    /**
     * Only COMMA changes parsing; DOT behaves the same as passing no parameter.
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
     * parseFormat replaces hyphens in the pattern with spaces, and parse turns any run of hyphens,
     * dots or slashes in the input into one space, so one entry accepts all of these separators.
     * Two-digit yy years use the DateTimeFormatter base of 2000, covering 2000 to 2099.
     */
    public enum DateParseFormat implements MetadataConversionParameter {
        ISO("yyyy-M-d", "YYYY-MM-DD"),
        dmyyyy("d-M-yyyy", "DD-MM-YYYY"),
        mdyyyy("M-d-yyyy", "MM-DD-YYYY"),
        ymd("yy-M-d", "YY-MM-DD"),
        dmy("d-M-yy", "DD-MM-YY"),
        mdy("M-d-yy", "MM-DD-YY"),
        yyyymmdd("yyyyMMdd", "YYYYMMDD");

        private String format;
        private String parseFormat;
        private String display;

        private DateParseFormat(String format, String display) {
            this.format = format;
            this.parseFormat = format.replace('-', ' ');
            this.display = display;
        }

        public DateTimeFormatter getFormatter() {
            return DateTimeFormatter.ofPattern(format);
        }

        /**
         * Throws DateTimeParseException for input that does not match; DATE catches it and treats
         * the value as unacceptable.
         */
        public LocalDate parse(String v) {
            return LocalDate.parse(v.replaceAll("[-./]+", " "), DateTimeFormatter.ofPattern(parseFormat));
        }

        @Override
        public String toString() {
            return display;
        }

    }

    /**
     * Works like DateParseFormat, with a time part. The space between date and time in each
     * pattern is kept, and a T in the input is also turned into a space, so an ISO input with T
     * matches the space-separated pattern.
     */
    public enum DateTimeParseFormat implements MetadataConversionParameter {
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
        private String parseFormat;
        private String display;

        private DateTimeParseFormat(String format, String display) {
            this.format = format;
            this.parseFormat = format.replace('-', ' ');
            this.display = display;
        }

        public DateTimeFormatter getFormatter() {
            return DateTimeFormatter.ofPattern(format);
        }

        /**
         * Upper-casing lets a lowercase am or pm marker match the AM/PM field. Patterns stop at
         * minutes, so results need no further truncation.
         */
        public LocalDateTime parse(String v) {
            return LocalDateTime.parse(v.toUpperCase().replaceAll("[-./T]+", " "), DateTimeFormatter.ofPattern(parseFormat));
        }

        @Override
        public String toString() {
            return display;
        }

    }

    /**
     * Only the id is written; the value is resolved back to a shared constant through REPLACER.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataColumnTypeValue $ = new MetadataColumnTypeValue();
        $.id = id;
        return $;
    }

    /**
     * Instances carry no restorable state; the id-based REPLACER is the only route back to an
     * instance.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps a serialized id to its shared constant. An id outside the seven keys throws
     * IllegalArgumentException, and a null id throws NullPointerException from the string switch.
     */
    static final Replacer<MetadataColumnTypeValue> REPLACER = new AbstractReplacer<MetadataColumnTypeValue>(MetadataColumnType.class, MetadataColumnTypeValue.class) {
        @Override
        public Replaceable getReplacementFor(MetadataColumnTypeValue $) {
            switch ($.id) {
                case SURROGATE_ID_KEY:
                    return SURROGATE_ID;
                case STRING_KEY:
                    return STRING;
                case BOOLEAN_KEY:
                    return BOOLEAN;
                case DOUBLE_KEY:
                    return DOUBLE;
                case LONG_KEY:
                    return LONG;
                case DATE_KEY:
                    return DATE;
                case DATE_TIME_KEY:
                    return DATE_TIME;
                default:
                    throw new IllegalArgumentException("Unknown value ID " + $.id);
            }
        }
    };

}
