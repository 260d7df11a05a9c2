package com.zalvevio.api.clc.plugins.editors.structural;

/** A group of editor widgets. The identifier is the object identity itself,
 * meaning that if two group instances have the same caption they are different.
 * This enables the group finder to rely on a Collection for keeping track. If
 * two or more groups should join they have to reference the same object.
 *
 */
public interface ClcObjectInfoEditorWidgetGroup {

	/** The title displayed to the user.
	 *
	 * @return The title.
	 */
	public String getCaption();

	/**
	 * Groups are told apart by identity, so widgets join one group only by returning the same
	 * instance, whatever its caption.
	 */
	@Override
	public int hashCode();

	@Override
	public boolean equals(Object other);

}
