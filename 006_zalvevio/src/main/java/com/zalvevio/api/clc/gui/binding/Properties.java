package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.State;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a collection of property instances (with unique names) that together form a logical unit. 
 * 
 *
 */
public class Properties implements Iterable<Property<?>> {

	// ----------------------------------------------------------------------------------------------------
	// PUBLIC STATIC API
	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Creates a new set of properties.
	 * @param properties the properties.
	 * 
	 * @return a new instance.
	 */
	public static Properties create(Property<?>... properties) {
		// Keeps the array order.
		return create(Arrays.asList(properties));
	}

	/**
	 * Creates a new set of properties.
	 * @param properties the properties.
	 * 
	 * @return a new instance.
	 */
	public static Properties create(Collection<? extends Property<?>> properties) {
		// Insertion order is kept, so iteration, save and asMap follow the order given.
		Map<String, Property<?>> map = new LinkedHashMap<String, Property<?>>();
		for (Property<?> p : properties) {
			// put returns the earlier entry, so a repeated name is detected. Example: names a, b,
			// a fail on the third.
			if (map.put(p.getName(), p) != null) {
				throw new IllegalArgumentException("Duplicate name: " + p.getName());
			}
		}
		return new Properties(map);
	}

	// ----------------------------------------------------------------------------------------------------
	// INSTANCE
	// ----------------------------------------------------------------------------------------------------	
	private final Map<String, Property<?>> map;
	
	/**
	 * The map is built in create and only exposed through an unmodifiable view, so this instance
	 * owns it.
	 */
	private Properties(Map<String, Property<?>> map) {
		this.map = map;
	}
	
	/**
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Property<?>> iterator() {
		return map.values().iterator();
	}
	
	/**
	 * Returns an unmodifiable view of this object as a map: key -> value.
	 * @return an unmodifiable view as a map.
	 */
	public Map<String, Property<?>> asMap() {
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Updates the values of the writable properties in this set of properties from the values of the
	 * properties in the given set that have the same name and instance type.
	 *
	 * @param source  the properties.
	 */
	public void setFrom(Properties source) {
		for (Property<?> ps : source) {
			Property<?> pt = map.get(ps.getName());
			// Names missing here, read-only targets and differing types are skipped silently;
			// types must be the identical Class, so a subclass type does not match.
			if (pt != null && !pt.isReadOnly() && pt.getType() == ps.getType()) {
				@SuppressWarnings("unchecked") Property<Object> pt_ = (Property<Object>) pt;
				@SuppressWarnings("unchecked") Property<Object> ps_ = (Property<Object>) ps;
				pt_.setValue(ps_.getValue());
			}
		}
	}

	/**
	 * Returns the named property instances from this set of properties, with the specified instance type.
	 *
	 * @param <T>  the instance type of the property.
	 * @param name  the name of the property.
	 * @param type  the given instance type.
	 * @return the requested property.
	 * @throws IllegalArgumentException  if the property is not known, or if it does not have the given instance type.
	 */
	public <T> Property<T> getProperty(String name, Class<T> type) {
		Property<?> p = map.get(name);
		if (p == null) {
			throw new IllegalArgumentException("Unknown property: " + name);	
		}
		// Exact Class match: asking for Object.class on a String property throws.
		if (type == p.getType()) {
			@SuppressWarnings("unchecked") Property<T> p_ = (Property<T>) p;
			return p_;	
		}
		throw new IllegalArgumentException("Property " + name + " does not have expected type " + type.getName());
	}
	

	/**
	 * Save current state in a new state object.
	 * @return the state.
	 */
	public State save() {
		State state = new State();
		for (Map.Entry<String, Property<?>> entry : map.entrySet()) {
			// Each property stores its own child state; mapped properties from PropertyTools throw
			// here.
			state.put(entry.getKey(), entry.getValue().save());
		}
		return state;
	}
	
	/**
	 * Load current state from a given state.
	 * @param state the state.
	 */
	public void load(State state) {
		// Keys without a property are ignored, and properties absent from the state keep their
		// values.
		for (String key : state.keySet()) {
			Property<?> property = map.get(key);
			if (property != null) {
				property.load(state.getChild(key));
			}
		}
	}
}
