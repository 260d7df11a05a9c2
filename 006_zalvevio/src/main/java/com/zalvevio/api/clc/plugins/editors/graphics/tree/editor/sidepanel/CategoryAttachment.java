/*
 * Describes something attachable to a metadata category: whether it supports only leaves, its
 * value type, and a caption that defaults to toString.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

public interface CategoryAttachment {

	boolean getOnlySupportsLeaves();

	AbstractMetadataLayoutModel.CategoryValueType getValueType();

	default String getCaption(){
		return toString();
	}
}
