/*
 * Project-level workbench object that adds creator and origin strings to the base object state.
 * Serialization goes through a replacement value: writeReplace packs the base fields plus creator
 * and origin into a ProjectObjectValue, and restoreState reads them back in the same order.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.ProjectObjectValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * SCOPE: Free
 * 
 */
public final class ProjectObject extends AbstractClcObject implements Replaceable {

	/**
	 * Returns its argument unchanged; because CLASS_KEY is set by a method call, it is not a
	 * compile-time constant and is not inlined into other classes.
	 */
	private static String id(String i) {
		return i;
	}

	public static final String CLASS_KEY = id("com.zalvevio.api.common.datatypes.project.ProjectObject");

	/**
	 * Loaded on the first getIcon call; being transient, it is null again after deserialization
	 * and is reloaded then.
	 */
	private transient Icon icon = null;

	protected String creator;
	protected String origin;



	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
	

	public Icon getIcon() {
		if(icon==null)
			icon=IconLoader.loadIcon("com.zalvevio.persistence.ProjectObject.gif");
		return icon;
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	public ProjectObject() {
		super();
	}

	public ProjectObject(String id, String name, String creator, String origin) {
		super();
		setId(id);
		getObjectHolder().setName(name); 
		this.creator = creator;
		this.origin = origin;
	}

	//REPLACEABLE MECHANISM
	static final long serialVersionUID = 2047360697329920093L;

	/**
	 * The base class fills its shared fields first, then creator and origin are copied.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ProjectObjectValue pov = new ProjectObjectValue();
		super.writeReplaceClcObject(pov);
		pov.creator = creator;
		pov.origin = origin;
		return pov;
	}

	/**
	 * value must be a ProjectObjectValue, or the cast throws ClassCastException.
	 */
	public void restoreState(Object value) {
		ProjectObjectValue pov = (ProjectObjectValue)value;
		super.restoreStateClcObject(pov);
		this.creator = pov.creator;
		this.origin = pov.origin;
	}
	
	
}
