/*
 * Callback receiving each ProjectChangedEvent through projectChanged; unlike EventListener it
 * takes no type parameter.
 */
package com.zalvevio.api.structure.base.datatypes.events;

public interface ProjectChangedListener {
	public void projectChanged(ProjectChangedEvent event);
}
