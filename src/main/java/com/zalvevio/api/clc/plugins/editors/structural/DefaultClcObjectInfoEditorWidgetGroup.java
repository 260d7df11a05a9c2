package com.zalvevio.api.clc.plugins.editors.structural;

import java.util.Objects;

/**
 * A group of widgets in the element info editor, shown under its caption. Groups with the same
 * caption are the same group.
 */
public final class DefaultClcObjectInfoEditorWidgetGroup implements ClcObjectInfoEditorWidgetGroup {

	/**
	 * The group of the fields every element has (name, description, and the fixed fields of its
	 * kind).
	 */
	public static final ClcObjectInfoEditorWidgetGroup FIXED_FIELDS = new DefaultClcObjectInfoEditorWidgetGroup("Fixed Fields");

	private final String caption;

	public DefaultClcObjectInfoEditorWidgetGroup(String caption) {
		this.caption = caption;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(caption);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DefaultClcObjectInfoEditorWidgetGroup
				&& Objects.equals(caption, ((DefaultClcObjectInfoEditorWidgetGroup) other).caption);
	}

	@Override
	public String toString() {
		return caption;
	}
}
