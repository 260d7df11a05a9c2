/*
 * Wraps a non-null cell value with an optional tool tip and a row object, and makes the wrapper
 * sort, hash and print as the wrapped value.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

/**
 * Wraps an object together with a tool tip and the object of the row to which this cell object belongs.
 * The representation class used for rendering is the class of the wrapped object.
 */
public class ClcTableCellObject implements Comparable<Object> {

	private Object object;
	private String toolTip;
	private PersistenceStructure rowObject;
	
	public ClcTableCellObject(Object object, String toolTip, PersistenceStructure rowObject) {
		// Rejecting null here lets getRepresentationClass, getToolTip, hashCode and toString use
		// object without checks.
		if(object == null){
			throw new IllegalArgumentException("Object should not be null");
		}
		this.object = object;
		this.toolTip = toolTip;
		this.rowObject = rowObject;
	}
		
	public PersistenceStructure getRowObject() {
		return rowObject;
	}
	
	public Object getObject() {
		return object;
	}
	
	public Class<?> getRepresentationClass(){
		return object.getClass();
	}
	
	public String getToolTip(){
		// With no tool tip given, the wrapped value's text is used instead.
		if(toolTip == null){
			return object.toString();
		}
		return toolTip;
	}

	public int compareTo(Object o) {
		if(o == null){
			return 0;
		}
		// Comparable values are compared with the other cell's wrapped value, so the argument must
		// be a ClcTableCellObject or the cast throws ClassCastException.
		if(object instanceof Comparable)
		{
			return ((Comparable)object).compareTo(((ClcTableCellObject)o).getObject());
		}
		else if(object instanceof PersistenceStructure){
			// Persistence structures are ordered by the text of their types ignoring case, so
			// types printing as "Sequence" and "sequence" compare as equal.
			String type1 = ((PersistenceStructure)object).getType().toString();
			String type2 = ((PersistenceStructure)((ClcTableCellObject)o).getObject()).getType().toString();
			return String.CASE_INSENSITIVE_ORDER.compare(type1, type2);
		}
		else{
			String string1 = object.toString();
			String string2 = o.toString();
			if(string1 != null && string2 != null){
				return String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
			}
			
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		return object.equals(obj);
	}

	@Override
	public int hashCode() {
		return object.hashCode();
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
