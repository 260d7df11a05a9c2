package com.zalvevio.api.structure.viewer3d.editor.objects;

import javax.swing.event.ChangeEvent;

/**
 * Sent to the change listeners of an object when it is shown or hidden.
 */
public class VisibilityChangedEvent extends ChangeEvent {
	private static final long serialVersionUID = 1L;

	public VisibilityChangedEvent(Object3D source) {
		super(source);
	}

	/**
	 * Returns the object that was shown or hidden.
	 */
	public Object3D getSender() {
		return (Object3D) getSource();
	}
}
