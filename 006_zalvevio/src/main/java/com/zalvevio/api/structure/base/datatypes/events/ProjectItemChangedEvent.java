package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.ProjectItem;

import java.util.EventObject;

/**
 * A top superclass for events signaling that something has changed in a project
 * tree.
 * 
 * Every subclass can decide what an Object a source of the fired events is.
 * 
 */

public abstract class ProjectItemChangedEvent extends EventObject {
    private static final long serialVersionUID = 1;

	/**
	 * This constructor is protected since objects of this class should not be
	 * created on their own, but only through the sub classes.
	 * 
	 * @param source
	 *            the source of the {@link EventObject}
	 */
	protected ProjectItemChangedEvent(Object source) {
		// EventObject throws IllegalArgumentException on a null source, so every subclass must
		// supply one.
		super(source);
	}

	/**
	 * May differ from getSource(), since each subclass chooses both.
	 */
	public abstract ProjectItem getProjectItem();
}
