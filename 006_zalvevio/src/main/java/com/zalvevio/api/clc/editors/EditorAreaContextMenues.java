package com.zalvevio.api.clc.editors;

/**
 * This class contains the identifiers of the context menu groups for views.
 */
public class EditorAreaContextMenues {
	
	public static final String FILE_GROUP_ID = "editorarea.file";

	public static final String EDIT_GROUP_ID = "editorarea.edit";

	public static final String VIEW_GROUP_ID = "editorarea.view";

	public static final String COPY_GROUP_ID = "editorarea.copy";

	public static final String NAVIGATE_TABS_GROUP_ID = "editorarea.navigateTabs";
	
	public static final String SHOW_GROUP_ID = "editorarea.show";

}
