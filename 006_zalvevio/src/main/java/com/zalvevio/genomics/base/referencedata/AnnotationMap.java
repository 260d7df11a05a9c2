/*
 * Stores named annotations in a HashMap. addAnnotation marks a plain flag by storing Boolean true,
 * and putAnnotationValue replaces any earlier value stored under the same name.
 */
package com.zalvevio.genomics.base.referencedata;

import java.util.HashMap;
import java.util.Map;

public class AnnotationMap {
	private final Map<String, Object> map = new HashMap<>();
	public boolean hasAnnotation(String annotationName) {
		return map.containsKey(annotationName);
	}
	public Object getAnnotationValue(String annotationName) {
		return map.get(annotationName);
	}
	public void putAnnotationValue(String annotationName, Object value) {
		map.put(annotationName, value);
	}
	public void addAnnotation(String annotationName) {
		Object value = true;
		putAnnotationValue(annotationName, value);
	}

}
