/*
 * Holds a field name, a value type that can be replaced later, and a set of distinct string values
 * collected under that name.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Value class for storing names of values that have a specific field name and
 * a specific value type.
 *
 */
public class NamedValueSet {
	
		private final  String name; 
		private final  Set<String> values = new HashSet<String>();
		private Class<?> type; 
		
		public NamedValueSet(final String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}
		
		public void addValues(Set<String> values) {
			for (String v:values) {
				if (!this.values.contains(v))
					this.values.add(v);
			}
			// The field's own name is removed after every merge, so it is never counted among its
			// values.
			this.values.remove(name);
		}
		
		public void setType(Class<?> type) {
			this.type = type;
		}
		
		public boolean removeValue(String value) {
			return values.remove(value);
		}
		
		public int size() {
			return values.size();
		}
		
		public String getName() {
			return name;
		}
		
		public Class<?> getType() {
			return type;
		}
		
		/**
		 * The iterator is over the live set, so calling its remove changes this object.
		 */
		public Iterator<String> valueIterator() {
			return values.iterator();
		}
	}
