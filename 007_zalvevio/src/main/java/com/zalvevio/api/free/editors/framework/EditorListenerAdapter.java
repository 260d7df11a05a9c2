/*
 * Gives empty bodies for three editor listener callbacks, so a subclass overrides only the
 * notifications it needs.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An Adapter class for editor listeners
 */
public class EditorListenerAdapter implements EditorListener {

	@Override
	public void currentEditor(Editor editor) {
	}

	@Override
	public void currentObjectTypes(Class<?>[] currentObjectTypes) {
	}

	@Override
	public void currentObject(ClcObject[] objs) {
	}

}
