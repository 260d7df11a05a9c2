package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;

/** Input for contributors to the ClcObject info editor.
 *
 */
public interface ClcObjectInfoEditorContributionInput {

	/**
	 * The object whose info is being edited. TextInfoEditorWidget casts it to its type parameter
	 * without a check, so widgets should be built only for objects the contribution supports.
	 */
	public ClcObject getObject();

	/**
	 * Supplies the main frame that edit dialogs are parented to; AbstractEditAction also passes it
	 * to init.
	 */
	public WorkbenchManager getManager();

	/** Font in use.
	 *
	 * @return The font.
	 */
	public Font getWidgetFont() throws IllegalStateException, UnsupportedOperationException;

	/** The background color for this widget.
	 *
	 * @return The color.
	 * @throws IllegalStateException an error found; the exception message will explain the reason
	 * @throws UnsupportedOperationException this object does not supply backgrounds
	 */
	public Color getWidgetBackground() throws IllegalStateException, UnsupportedOperationException;

	/** Convenience method; same as {@code checkPermissions(Permissions.CLC_OBJECT_CHANGE_FIELDS)}.
	 *
	 * @return a user-facing message explaining that the permission is missing; null otherwise
	 * @throws UnsupportedOperationException the object does not check permissions
	 */
	public String checkPermissions() throws UnsupportedOperationException;

	/** Checks the given permission.
	 *
	 * @return a user-facing message explaining that the permission is missing; null otherwise
	 * @throws UnsupportedOperationException the object does not check permissions
	 */
	public String checkPermissions(Permissions permissions) throws UnsupportedOperationException;

}
