/*
 * Describes one item that can be left out of a combined report: a whole section, a single section
 * element, or a column under a parent key. Each subclass reports a fixed type string and an
 * ordered list of segments, and every unit carries a WildcardMode. getAsString writes the mode,
 * type and segments joined by ';', and fromString parses that text back into the matching
 * subclass, which is how units are kept as plain string values. Units are immutable; the with
 * methods return new objects, and COMPARATOR sorts units by their segments alone.
 */
package com.zalvevio.progene.base.algo.report;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class CombinedSectionExcludeUnit {

    private final static String SECTION_TYPE = "section";
    private final static String SECTION_ELEMENT_TYPE = "sectionElement";
    private final static String COLUMN_TYPE = "column";
    /**
     * Orders units by segments only, ignoring type and wildcard mode; see the comparator class
     * below.
     */
    public final static Comparator<CombinedSectionExcludeUnit> COMPARATOR = new CombinedSectionExcludeUnitComparator();

    private final static String INTERNAL_SEPARATOR = ";";


    /**
     * SPECIFIC, used by the factory overloads that take no mode.
     */
    private final static WildcardMode DEFAULT_WILDCARD_MODE = WildcardMode.getDefault();

    private final WildcardMode wildcardMode;

    public abstract String getType();
    public abstract List<String> getSegments();

    /**
     * The first segment is the section key, the element key or the column's parent key, which is
     * the value withSegmentEncodingReportType replaces.
     */
    public String getSegmentEncodingReportType() {
        return getSegments().get(0);
    }

    public abstract CombinedSectionExcludeUnit withWildcardMode(WildcardMode wildcardMode);
    public abstract CombinedSectionExcludeUnit withSegmentEncodingReportType(String segmentEncodingReportType);


    public CombinedSectionExcludeUnit(WildcardMode wildcardMode) {
        this.wildcardMode = wildcardMode;
    }

    /**
     * Full comparison of contents: the same type, the same segments in order, and the same
     * wildcard mode, independent of object identity.
     */
    public boolean isSameContentsAs(CombinedSectionExcludeUnit that) {
        if (!isSameContentsAsExceptWildcard(that)) {
            return false;
        }
        if (wildcardMode != that.wildcardMode) {
            return false;
        }
        return true;
    }

    /**
     * Compares type strings and segment lists with List.equals, so order and case count; a section
     * and an element with the same key differ because their types differ.
     */
    public boolean isSameContentsAsExceptWildcard(CombinedSectionExcludeUnit that) {
        String thisType = getType();
        String thatType = that.getType();
        if (!thisType.equals(thatType)) {
            return false;
        }
        List<String> thisSegments = getSegments();
        List<String> thatSegments = that.getSegments();
        if (!thisSegments.equals(thatSegments)) {
            return false;
        }
        return true;
    }

    /**
     * Example: forColumn("p", "c") with the default mode gives "SPECIFIC;column;p;c", the four
     * tokens fromString expects for a column.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append(wildcardMode.getAsString()).append(INTERNAL_SEPARATOR);
        String type = getType();
        sb.append(type).append(INTERNAL_SEPARATOR);
        List<String> segments = getSegments();
        sb.append(String.join(INTERNAL_SEPARATOR, segments));
        return sb.toString();
    }

    public WildcardMode getWildcardMode() {
        return wildcardMode;
    }










    /**
     * Excludes a whole section identified by sectionKey; its only segment is that key.
     */
    public static class SectionExcludeUnit extends CombinedSectionExcludeUnit {

        private final String sectionKey;

        public SectionExcludeUnit(WildcardMode wildcardMode, String sectionKey) {
            super(wildcardMode);
            this.sectionKey = sectionKey;
        }

        public String getSectionKey() {
            return sectionKey;
        }

        @Override
        public String getType() {
            return SECTION_TYPE;
        }

        @Override
        public List<String> getSegments() {
            return List.of(sectionKey);
        }

        @Override
        public SectionExcludeUnit withWildcardMode(WildcardMode wildcardMode) {
            return new SectionExcludeUnit(wildcardMode, sectionKey);
        }

        @Override
        public SectionExcludeUnit withSegmentEncodingReportType(String segmentEncodingReportType) {
            // Replaces the section key while keeping the wildcard mode.
            return new SectionExcludeUnit(getWildcardMode(), segmentEncodingReportType);
        }



    }

    public static class SectionElementExcludeUnit extends CombinedSectionExcludeUnit {
        private final String elementKey;

        public SectionElementExcludeUnit(WildcardMode wildcardMode, String elementKey) {
            super(wildcardMode);
            this.elementKey = elementKey;
        }

        public String getElementKey() {
            return elementKey;
        }

        @Override
        public String getType() {
            return SECTION_ELEMENT_TYPE;
        }

        @Override
        public List<String> getSegments() {
            return List.of(elementKey);
        }

        @Override
        public SectionElementExcludeUnit withWildcardMode(WildcardMode wildcardMode) {
            return new SectionElementExcludeUnit(wildcardMode, elementKey);
        }

        @Override
        public SectionElementExcludeUnit withSegmentEncodingReportType(String segmentEncodingReportType) {
            return new SectionElementExcludeUnit(getWildcardMode(), segmentEncodingReportType);
        }
    }

    /**
     * Excludes one column, addressed by the key of its parent and then the column identifier, in
     * that segment order.
     */
    public static class ColumnExcludeUnit extends CombinedSectionExcludeUnit {

        private final String parentKey;
        private final String columnIdentifier;

        public ColumnExcludeUnit(WildcardMode wildcardMode, String parentKey, String columnIdentifier) {
            super(wildcardMode);
            this.parentKey = parentKey;
            this.columnIdentifier = columnIdentifier;
        }

        public String getParentKey() {
            return parentKey;
        }

        public String getColumnIdentifier() {
            return columnIdentifier;
        }

        @Override
        public String getType() {
            return COLUMN_TYPE;
        }

        @Override
        public List<String> getSegments() {
            return List.of(parentKey, columnIdentifier);
        }

        @Override
        public ColumnExcludeUnit withWildcardMode(WildcardMode wildcardMode) {
            return new ColumnExcludeUnit(wildcardMode, parentKey, columnIdentifier);
        }

        @Override
        public ColumnExcludeUnit withSegmentEncodingReportType(String segmentEncodingReportType) {
            // Replaces only the parent key; the column identifier stays.
            return new ColumnExcludeUnit(getWildcardMode(), segmentEncodingReportType, columnIdentifier);
        }


    }

    /**
     * The factory overloads without a mode fall back to DEFAULT_WILDCARD_MODE.
     */
    public static CombinedSectionExcludeUnit forSection(String sectionKey) {
        return forSection(DEFAULT_WILDCARD_MODE, sectionKey);
    }

    public static CombinedSectionExcludeUnit forSection(WildcardMode wildcardMode, String sectionKey) {
        return new SectionExcludeUnit(wildcardMode, sectionKey);
    }

    public static CombinedSectionExcludeUnit forSectionElement(String elementKey) {
        return forSectionElement(DEFAULT_WILDCARD_MODE, elementKey);
    }

    public static CombinedSectionExcludeUnit forSectionElement(WildcardMode wildcardMode, String elementKey) {
        return new SectionElementExcludeUnit(wildcardMode, elementKey);
    }

    public static CombinedSectionExcludeUnit forColumn(String parentKey, String columnIdentifier) {
        return forColumn(DEFAULT_WILDCARD_MODE, parentKey, columnIdentifier);
    }

    public static CombinedSectionExcludeUnit forColumn(WildcardMode wildcardMode, String parentKey, String columnIdentifier) {
        return new ColumnExcludeUnit(wildcardMode, parentKey, columnIdentifier);
    }




    public static CombinedSectionExcludeUnit fromString(String s) throws IllegalArgumentException {
        // Empty tokens are kept rather than merged, so each ';' written by getAsString moves the
        // reader to the next position. A key that itself contains ';' adds a token, so a section
        // or element string holding such a key fails the count check below.
        String[] values = StringUtils.splitByWholeSeparatorPreserveAllTokens(s, INTERNAL_SEPARATOR);
        // Fewer than three tokens cannot hold a mode, a type and at least one segment.
        if (values.length < 3) {
            throw new IllegalArgumentException("Failed to parse " + s);
        }
        // 0: Wildcard mode
        // 1: Type
        // 2-n: Segments
        String wildcardModeString = values[0];
        // Uses Enum.valueOf, so an unknown or lower-case mode name throws IllegalArgumentException
        // before the type is examined.
        WildcardMode wildcardMode = WildcardMode.getFromString(wildcardModeString);

        String type = values[1];
        // Token counts are exact: 3 for section and section element, 4 for column; extra or
        // missing segments are rejected rather than truncated.
        switch (type) {
            case SECTION_TYPE: {
                if (values.length != 3) {
                    throw new IllegalArgumentException("Expected two segments for section: " + s);
                }
                String sectionKey = values[2];
                return forSection(wildcardMode, sectionKey);
            }
            case SECTION_ELEMENT_TYPE: {
                if (values.length != 3) {
                    throw new IllegalArgumentException("Expected two segments for section element: " + s);
                }
                String elementKey = values[2];
                return forSectionElement(wildcardMode, elementKey);
            }
            case COLUMN_TYPE: {
                if (values.length != 4) {
                    throw new IllegalArgumentException("Expected three segments for column element: " + s);
                }
                String parentKey = values[2];
                String columnIdentifier = values[3];
                return forColumn(wildcardMode, parentKey, columnIdentifier);
            }
            default: {
                throw new IllegalArgumentException("Failed to parse: " + s);
            }
        }
    }

    /**
     * Order-sensitive: lists holding the same units in different orders do not match, and wildcard
     * mode is compared too. Example: [section a, section b] against [section b, section a] fails
     * at index 0.
     */
    public static boolean areSameContents(List<? extends CombinedSectionExcludeUnit> lhsList, List<? extends CombinedSectionExcludeUnit> rhsList) {
        if (lhsList.size() != rhsList.size()) {
            return false;
        }
        for (int i = 0; i < lhsList.size(); i++) {
            CombinedSectionExcludeUnit lhs = lhsList.get(i);
            CombinedSectionExcludeUnit rhs = rhsList.get(i);
            if (!lhs.isSameContentsAs(rhs)) {
                return false;
            }
        }
        return true;
    }








    /**
     * Compares segments pairwise with String.compareTo and, when one list is a prefix of the
     * other, puts the shorter list first. Example: section "a" (one segment) sorts before column
     * ("a", "b"). A section and an element with the same key compare as 0, so a stable sort keeps
     * their input order.
     */
    private static class CombinedSectionExcludeUnitComparator implements Comparator<CombinedSectionExcludeUnit> {

        @Override
        public int compare(CombinedSectionExcludeUnit o1, CombinedSectionExcludeUnit o2) {
            List<String> segments1 = o1.getSegments();
            List<String> segments2 = o2.getSegments();
            int size1 = segments1.size();
            int size2 = segments2.size();
            int compareUpTo = Math.min(size1, size2);
            for (int i = 0; i < compareUpTo; i++) {
                String s1 = segments1.get(i);
                String s2 = segments2.get(i);
                int compare = s1.compareTo(s2);
                if (compare != 0) {
                    return compare;
                }
            }
            return Integer.compare(size1, size2);
        }
    }
    /**
     * Written as its enum name by getAsString and read back by getFromString, so renaming a
     * constant makes earlier stored strings unparseable.
     */
    public enum WildcardMode {
        // Will exclude:
        // WILDCARD mode: input is instances of the encoding report type
        // SPECIFIC: input is a specific key
        WILDCARD,
        SPECIFIC,
        /**
         * Set by the combined report strategy to mark that wildcard exclusion is not available
         * there.
         */
        WILDCARD_NOT_SUPPORTED
        ;

        public String getAsString() {
            return name();
        }

        public static WildcardMode getFromString(String s) {
            return valueOf(s);
        }

        public static WildcardMode getDefault() {
            return SPECIFIC;
        }
    }

}
