package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.State;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * Tools to map properties.
 * 
 *
 */
public class PropertyTools {

	// Private constructor to avoid instantiation
	private PropertyTools() {

	}
	
	/**
	 * Creates a new property which is the read-only mapping of the source to the new instance by the mapper.  
	 *
	 * @param <S>  the source type of the original property and the source type of the mapper.
	 * @param <T>  the target type of the mapper and the target instance type of the resulting property.
	 *
	 * @param source
	 *            the original property to map.
	 * @param name
	 *            the name of the resulting property.
	 * @param targetType
	 *            the instance type of the resulting property.
	 * @param mapper
	 *            the mapper
	 * @return  the result read-only property.
	 */
	public static <S, T> Property<T> createReadOnlyMapped(final Property<S> source, final String name, final Class<T> targetType, final Mapper<S, T> mapper) {
		// A view with no storage: every read runs the mapper on the current source value.
		return new Property<T>() {

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public String getName() {
				return name;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public Class<T> getType() {
				return targetType;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public boolean isReadOnly() {
				// Read-only, so Properties.setFrom skips it.
				return true;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			@Override
			public T getValue() {
				// The mapper receives the source value as is, including null.
				return mapper.getMappingOf(source.getValue());
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void setValue(T value) {
				// Writes are rejected even when the source itself is writable.
				throw new UnsupportedOperationException();
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void addChangeListener(ChangeListener cl) {
				// Listeners go to the source, so they fire on every source change even when the
				// mapped value stays the same; removal needs the same listener instance.
				source.addChangeListener(cl);
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void removeChangeListener(ChangeListener cl) {
				source.removeChangeListener(cl);
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void load(State cs) {
				// Neither load nor save is supported, so putting this property in a Properties
				// makes save throw, and load throw once the state holds its name.
				throw new UnsupportedOperationException();
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public State save() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Creates a property tracking the index of the source property in a list.
	 * 
	 * @param <S> the source type of the source property
	 * @param source the source property
	 * @param name the name of the property
	 * @param list the list of options for the property
	 * @return a read/write property of {@code Integer} instance type, mapped with the source property
	 */
	public static <S> Property<Integer> createListIndex(Property<S> source, String name, List<S> list) {
		// The list is used as given; later changes to it change the mapping. Example: list [A, B,
		// C] and source B give 1; setting 2 sets the source to C.
		return createMapped(source, name, Integer.class, new Mapper<S, Integer>() {

			@Override
			public Integer getMappingOf(S source) {
				// A value not in the list, compared with equals, maps to -1.
				return list.indexOf(source);
			}}, new Mapper<Integer, S>() {

				@Override
				public S getMappingOf(Integer source) {
					// -1 or any index outside the list throws IndexOutOfBoundsException, and a
					// null value fails on unboxing.
					return list.get(source);
				}});
	}
	
	/**
	 * Creates a new property that is a read/write mapping of a source property to a target type.
	 * 
	 * @param <S> the source type of the source property
	 * @param <T> the instance type of the resulting property
	 * @param source the source property
	 * @param name the name of the property
	 * @param targetType the instance type of the resulting property 
	 * @param forwardMapper the mapping from source types to target types
	 * @param backwardMapper the mapping from target types to source types
	 * @return a read/write property mapped to target type
	 */
	public static <S, T> Property<T> createMapped(final Property<S> source, final String name, final Class<T> targetType, final Mapper<S, T> forwardMapper, final Mapper<T, S> backwardMapper) {
		// Like createReadOnlyMapped, but writes go back through the backward mapper.
		return new Property<T>() {

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public String getName() {
				return name;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public Class<T> getType() {
				return targetType;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public boolean isReadOnly() {
				// Reports writable whatever the source reports.
				return false;
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			@Override
			public T getValue() {
				return forwardMapper.getMappingOf(source.getValue());
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void setValue(T value) {
				// Change events come from the source, so whether listeners fire depends on the
				// source's own setValue.
				source.setValue(backwardMapper.getMappingOf(value));
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void addChangeListener(ChangeListener cl) {
				source.addChangeListener(cl);
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void removeChangeListener(ChangeListener cl) {
				source.removeChangeListener(cl);
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public void load(State cs) {
				// Like the read-only variant, this cannot be saved or loaded through Properties.
				throw new UnsupportedOperationException();
			}

			// ----------------------------------------------------------------------------------------------------
			// IMPLEMENTATION OF INTERFACE Property METHOD
			// ----------------------------------------------------------------------------------------------------
			public State save() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Creates a read-only property of {@link String} instance type, based on a given property.
	 * 
	 * <p> The value is to be retrieved from calling {@link Object#toString()} on the source property value,
	 * or is the empty string when that value is {@code null}.
	 * 
	 * @param property the source property
	 * @param name the name of the resulting property
	 * @return a read-only property of {@code <String>} instance type calling {@code toString()} on the source property
	 */
	public static Property<String> createReadOnlyTextProperty(Property<?> property, String name) {
		return createReadOnlyTextPropertyInner(property, name, "", null);
	}
	
	/**
	 * Creates a read-only property of {@link String} instance type, based on a given property.
	 * 
	 * <p> The value is to be retrieved from converting the source property value in the following way:
	 * 
	 * <ol>
	 * <li> If the value is {@code null}, then the string <code>nullString</code> is used.
	 * <li> If the value is not {@code null} and the string  <code>formatString</code> is not {@code null}, then <code>String.format(formatString, value)</code> is used.
	 * <li> If the value is not {@code null} and the string  <code>formatString</code> is {@code null}, then <code>value.toString()</code> is used.		
	 * </ol>
	 * 
	 * @param property the source property
	 * @param name the name of the resulting property
	 * @param nullString the default string for the value to fall back to, when the value is {@code null}
	 * @param formatString the format string for a value when the value is not {@code null}
	 * @return a read-only property of {@code <String>} instance type converting the source property value
	 */	
	public static Property<String> createReadOnlyTextProperty(Property<?> property, final String name, final String nullString, final String formatString) {
		// Passes the wildcard property to a generic method, which captures its type so a typed
		// Mapper can be built.
		return createReadOnlyTextPropertyInner(property, name, nullString, formatString);
	}	
	
	/**
	 * Creates a read-only property of {@link String} instance type, based on a given property.
	 * 
	 * <p> The value is to be retrieved from converting the source property value in the following way:
	 * 
	 * <ol>
	 * <li> If the value is {@code null}, then the string <code>nullString</code> is used.
	 * <li> If the value is not {@code null} and the string  <code>formatString</code> is not {@code null}, then <code>String.format(formatString, value)</code> is used.
	 * <li> If the value is not {@code null} and the string  <code>formatString</code> is {@code null}, then <code>value.toString()</code> is used.		
	 * </ol>
	 * 
	 * @param <T> the instance type of the source property
	 * @param property the source property
	 * @param name the name of the resulting property
	 * @param nullString the default string for the value to fall back to, when the value is {@code null}
	 * @param formatString the format string for a value when the value is not {@code null}
	 * @return a read-only property of {@code <String>} instance type converting the source property value
	 */	
	private static <T> Property<String> createReadOnlyTextPropertyInner(Property<T> property, final String name, final String nullString, final String formatString) {
		return createReadOnlyMapped(property, name, String.class, new Mapper<T, String>() {
			@Override
			public String getMappingOf(T value) {
				if (value == null) {
					// Returned as given, so a null nullString makes the value null.
					return nullString;
				}
				if (formatString != null) {
					// Example: format "%.2f" and value 3.14159 give "3.14". A format that does not
					// fit the value throws IllegalFormatException on each read, not at creation.
					return String.format(formatString, value);
				}
				return value.toString();
			}
		});
	}
	
	/**
	 * Returns a {@link Source} backed by the given property.
	 * 
	 * @param <T> the instance type of the property
	 * @param property property to wrap
	 * @return a source that returns the given property value.
	 */
	public static <T> Source<T> asSource(final Property<T> property) {
		return new Source<T>() {
			
			@Override
			public T get() {
				// Reads the property at each call; nothing is cached.
				return property.getValue();
			}
		};
	}
}
