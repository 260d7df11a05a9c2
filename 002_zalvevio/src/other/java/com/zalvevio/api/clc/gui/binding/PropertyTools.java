/*
 * Static factories that derive new properties from existing ones without storing a value of their
 * own. Each derived property computes getValue from its source on every call, and passes change
 * listeners straight to the source, so its listeners fire whenever the source changes. The
 * writable variant maps values back and sets them on the source. Derived properties throw on save
 * and load, so they cannot be saved or loaded through Properties, whose save and load call these
 * methods on each member.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.State;

import java.util.List;

import javax.swing.event.ChangeListener;

public class PropertyTools {

    /**
     * Only static methods; no instances.
     */
    private PropertyTools() {
    }

    /**
     * Construct a read-only <tt>Property<T></tt> whose value is the value of <tt>source</tt> mapped by <tt>mapper</tt>.
     */
    public static <S, T> Property<T> createReadOnlyMapped(final Property<S> source, final String name, final Class<T> targetType, final Mapper<S, T> mapper) {
        final Property<T> property = new Property<T>() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Class<T> getType() {
                return targetType;
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public T getValue() {
                // Computed on every call, with no caching, so it always reflects the source's
                // current value.
                return mapper.getMappingOf(source.getValue());
            }

            @Override
            public void setValue(final T value) {
                // Always throws, matching isReadOnly returning true.
                throw new UnsupportedOperationException();
            }

            @Override
            public void addChangeListener(final ChangeListener listener) {
                // The listener is registered on the source itself, so removing it through this
                // property also removes it from the source.
                source.addChangeListener(listener);
            }

            @Override
            public void removeChangeListener(final ChangeListener listener) {
                source.removeChangeListener(listener);
            }

            @Override
            public void load(State state) {
                // Both save and load throw for every derived property.
                throw new UnsupportedOperationException();
            }

            @Override
            public State save() {
                throw new UnsupportedOperationException();
            }
        };
        return property;
    }

    /**
     * Construct a <tt>Property<Integer></tt> using the index of the property value in <tt>list</tt>.
     */
    public static <S> Property<Integer> createListIndex(final Property<S> property, final String name, final List<S> list) {
        return createMapped(property, name, Integer.class, new Mapper<S, Integer>() {
            @Override
            public Integer getMappingOf(final S value) {
                // indexOf compares with equals and returns the first match, or -1 when the value
                // is absent. Example: list [a, b, a] with value a gives 0.
                return list.indexOf(value);
            }
        }, new Mapper<Integer, S>() {
            @Override
            public S getMappingOf(final Integer index) {
                // list.get throws IndexOutOfBoundsException for -1 or any index at or beyond the
                // list size, and unboxing a null Integer throws NullPointerException.
                return list.get(index);
            }
        });
    }

    /**
     * Construct a <tt>Property<T></tt> using <tt>forwardMapper</tt> to map values from source to target, and
     * <tt>backwardMapper</tt> to do the opposite. The property has a <tt>name</tt> and it has elements of <tt>targetType</tt>.
     */
    public static <S, T> Property<T> createMapped(final Property<S> source, final String name, final Class<T> targetType, final Mapper<S, T> forwardMapper, final Mapper<T, S> backwardMapper) {
        final Property<T> property = new Property<T>() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Class<T> getType() {
                return targetType;
            }

            @Override
            public boolean isReadOnly() {
                // Writable only through the source: setValue maps the value back and hands it to
                // the source, and listeners hear of the change from the source.
                return false;
            }

            @Override
            public T getValue() {
                return forwardMapper.getMappingOf(source.getValue());
            }

            @Override
            public void setValue(final T value) {
                // Example with the list-index mapping over [a, b, c]: setValue(2) sets the source
                // to c, and getValue then maps c back to 2.
                source.setValue(backwardMapper.getMappingOf(value));
            }

            @Override
            public void addChangeListener(final ChangeListener listener) {
                source.addChangeListener(listener);
            }

            @Override
            public void removeChangeListener(final ChangeListener listener) {
                source.removeChangeListener(listener);
            }

            @Override
            public void load(State state) {
                throw new UnsupportedOperationException();
            }

            @Override
            public State save() {
                throw new UnsupportedOperationException();
            }
        };
        return property;
    }

    /**
     * If there exists a natural way to transform values from one property into text, it can be used
     * as a read-only view of the first property.
     */
    public static Property<String> createReadOnlyTextProperty(final Property<?> property, final String name) {
        // A null value shows as the empty string, and any other value as its toString.
        return createReadOnlyTextPropertyInner(property, name, "", null);
    }

    public static Property<String> createReadOnlyTextProperty(final Property<?> property, final String name, final String nullString, final String formatString) {
        return createReadOnlyTextPropertyInner(property, name, nullString, formatString);
    }

    private static <T> Property<String> createReadOnlyTextPropertyInner(final Property<T> property, final String name, final String nullString, final String formatString) {
        return createReadOnlyMapped(property, name, String.class, new Mapper<T, String>() {
            @Override
            public String getMappingOf(T value) {
                // A null source value is never passed to String.format or toString.
                if (value == null) {
                    return nullString;
                }
                if (formatString != null) {
                    // Example: format "%.2f" with 3.14159 gives "3.14"; a format that does not fit
                    // the value's type makes String.format throw.
                    return String.format(formatString, value);
                }
                return value.toString();
            }
        });
    }

    /**
     * Exposes the property as a Source whose get reads the current value on each call.
     */
    public static <T> Source<T> asSource(final Property<T> property){
        return new Source<T>() {
            @Override
            public T get() {
                return property.getValue();
            }
        };
    }
}
