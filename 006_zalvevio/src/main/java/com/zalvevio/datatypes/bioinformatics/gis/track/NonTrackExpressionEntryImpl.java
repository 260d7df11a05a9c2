/*
 * Holds an immutable expression entry made of a name, an optional total count, an expression value
 * and a set of annotations. The annotation mutators inherited from AbstractAnnotatable are
 * overridden to throw, so annotations can only be supplied through the constructors. Serialization
 * always writes a NonTrackExpressionEntryValue2. Two replacers rebuild entries from either the
 * older value class, which has an Integer total count, or the newer one, which has a Double.
 * restoreState is unsupported because all reconstruction goes through those replacers.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.NonTrackExpressionEntryValue;
import com.zalvevio.data.bioinformatics.gis.track.NonTrackExpressionEntryValue2;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonTrackExpressionEntryImpl extends AbstractAnnotatable implements Replaceable, NonTrackExpressionEntry {
    private static final long serialVersionUID = 1L;
    /**
     * REPLACER reads the older value class with its Integer count, while REPLACER_2 reads the
     * value class that writeReplace produces now.
     */
    public static final Replacer<NonTrackExpressionEntryValue> REPLACER = new NonTrackExpressionEntryReplacer();
    public static final Replacer<NonTrackExpressionEntryValue2> REPLACER_2 = new NonTrackExpressionEntryReplacer2();

    private final String name;
    /**
     * This may be null when no total count is known, which is why it is a boxed Double.
     */
    private final Double totalCount;
    private final double expression;


    /**
     * Only the name is checked for null; the total count may be null.
     */
    private NonTrackExpressionEntryImpl(String name, Double totalCount, double expression) {
        if(name == null) throw new IllegalArgumentException("The name cannot be null");
        this.name = name;
        this.totalCount = totalCount;
        this.expression = expression;
    }

    /**
     * The array is stored directly as alternating keys and values, so six entries give three
     * annotations. Callers pass NO_ANNOTATIONS rather than null, because null would fail at the
     * length check.
     */
    private NonTrackExpressionEntryImpl(String name, Double totalCount, double expression, Object[] annotations) {
        this(name, totalCount, expression);
        this.annotations = annotations;
        this.annotationCount = annotations.length / 2;
    }

    /**
     * Each pair is added through super.addAnnotation, because this class's own addAnnotation
     * always throws.
     */
    NonTrackExpressionEntryImpl(String name, Double totalCount, double expression, List<ClcKeyValue> annotationKeyValues) {
        this(name, totalCount, expression);
        assertImmutable();
        for(ClcKeyValue keyValue : annotationKeyValues) {
            assertImmutable();
            super.addAnnotation(keyValue.getKey(), keyValue.getValue());
        }
    }

    public String getName() {
        return name;
    }

    public Double getTotalCount() {
        return totalCount;
    }

    public double getExpression() {
        return expression;
    }

    /**
     * This mutator and the three after it always throw, which keeps the annotations fixed after
     * construction.
     */
    public void addAnnotation(Object key, Object value) {
        assertImmutable();
        throw new UnsupportedOperationException("Annotations are not mutable");
    }

    public void addAnnotations(List<ClcKeyValue> keyValuePairs) {
        assertImmutable();
        throw new UnsupportedOperationException("Annotations are not mutable");
    }

    public void setAnnotation(Object key, Object value) {
        assertImmutable();
        throw new UnsupportedOperationException("Annotations are not mutable");
    }

    public void removeAnnotation(Object key) {
        assertImmutable();
        throw new UnsupportedOperationException("Annotations are not mutable");
    }

    /**
     * The name is compared directly because it is never null, and the total count is compared
     * null-tolerantly. The expression is compared with !=, so NaN never matches and 0.0 matches
     * -0.0. Annotations must be equal element by element in the order they are stored.
     */
    public boolean sameContentsAs(NonTrackExpressionEntryImpl that) {
        if(!this.name.equals(that.name)) return false;
        if(!Objects.equals(this.totalCount, that.totalCount)) return false;
        if(this.expression != that.expression) return false;
        if(!Arrays.equals(this.annotations, that.annotations)) return false;
        return true;
    }

    /**
     * Replacement method for this object.
     * @return the replacement object.
     */
    public Object writeReplace() throws ObjectStreamException {
        NonTrackExpressionEntryValue2 value = new NonTrackExpressionEntryValue2();
        value.name = this.name;
        value.totalCount = this.totalCount;
        value.expression = this.expression;
        Object[] readOnlyAnnotations = getAnnotationsForReading();
        // This is an identity check against the shared empty marker. The marker itself is never
        // written, so the annotations field is left unset and the replacers map a null back to
        // NO_ANNOTATIONS.
        if(readOnlyAnnotations != NO_ANNOTATIONS) {
            value.annotations = readOnlyAnnotations;
        }
        return value;
    }

    /**
     * Not supported; instances are restored through the replacers.
     * @param state the replacement object.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        // Throws on every call, since entries are rebuilt only by REPLACER and REPLACER_2.
        throw new UnsupportedOperationException("Expected replacer");
    }

    /**
     * Hook for immutability checks; currently does nothing.
     */
    public static void assertImmutable() {
    }

    private static class NonTrackExpressionEntryReplacer extends AbstractReplacer<NonTrackExpressionEntryValue> {
        public NonTrackExpressionEntryReplacer() {
            super(
                    NonTrackExpressionEntryImpl.class,
                    NonTrackExpressionEntryValue.class
            );
        }

        @Override
        public Replaceable getReplacementFor(NonTrackExpressionEntryValue value) {
            // The older value stores the count as an Integer; it is widened to a Double and null
            // stays null. For example, 42 becomes 42.0.
            Integer totalCountInteger = value.totalCount;
            Double totalCount = totalCountInteger == null ? null : totalCountInteger.doubleValue();
            Object[] valueAnnotations = value.annotations;
            Object[] annotations = valueAnnotations == null ? NO_ANNOTATIONS : valueAnnotations;
            return new NonTrackExpressionEntryImpl(
                    value.name,
                    totalCount,
                    value.expression,
                    annotations);
        }
    }

    private static class NonTrackExpressionEntryReplacer2 extends AbstractReplacer<NonTrackExpressionEntryValue2> {
        public NonTrackExpressionEntryReplacer2() {
            super(
                    NonTrackExpressionEntryImpl.class,
                    NonTrackExpressionEntryValue2.class
            );
        }

        @Override
        public Replaceable getReplacementFor(NonTrackExpressionEntryValue2 value) {
            // The newer value already holds a Double count, so only missing annotations need
            // replacing with the empty marker.
            Object[] valueAnnotations = value.annotations;
            Object[] annotations = valueAnnotations == null ? NO_ANNOTATIONS : valueAnnotations;
            return new NonTrackExpressionEntryImpl(value.name, value.totalCount, value.expression, annotations);
        }
    }
}
