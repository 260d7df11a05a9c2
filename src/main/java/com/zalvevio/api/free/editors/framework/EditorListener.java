package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Told when the current editor changes, and when the current objects of an editor change.
 *
 * @see EditorListenerAdapter
 */
public interface EditorListener {

	/**
	 * @param editor the editor that is current now, may be null
	 */
	public void currentEditor(Editor editor);

	/**
	 * @param currentObjectTypes the classes of the current objects
	 */
	public void currentObjectTypes(Class<?>[] currentObjectTypes);

	/**
	 * @param objs the current objects
	 */
	public void currentObject(ClcObject[] objs);
}
