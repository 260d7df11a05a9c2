/*
 * Read-only file info field in the fixed fields group that displays file properties from
 * ContainerUtils. It is visible only for objects stored through a file system persistence model.
 * It offers a Refresh action that runs the widget's update again to re-read those properties.
 */
package com.zalvevio.plugins.editors.structural.standard;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

public class FileInfoWidget extends TextInfoEditorWidget<ClcObject> {

	public FileInfoWidget(final ClcObjectInfoEditorContributionInput input) {
		super(input);
	}

	@Override
	public String getCaption() {
		return "File info";
	}

	@Override
	public ClcObjectInfoEditorWidgetGroup getGroup() {
		return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
	}

	@Override
	public String getKey() {
		return "fileinfo";
	}

	@Override
	protected String getStringValueForDisplay(final ClcObject object) {
		return ContainerUtils.getFileProperties(object);
	}

	@Override
	public boolean isVisible() {
		final PersistenceModel pm = input.getObject().getPersistenceModel();
		// Objects with any other persistence model, or with none, hide the field, because
		// instanceof is false for null.
		return pm instanceof FileSystemPersistenceModel;
	}

	/**
	 * Declared as an inner class so that execute can reach the enclosing widget through
	 * FileInfoWidget.this.
	 */
	private class RefreshFilePropertiesAction extends DefaultClcAction {
		private static final long serialVersionUID = 1L;

		@Override
		public String getName() {
			return "Refresh";
		}

		protected void execute(final ActionEvent e) {
			FileInfoWidget.this.update();
		}
	}

	@Override
	public List<RefreshFilePropertiesAction> getActions() {
		// Each call returns a new action bound to this widget instance.
		return Collections.singletonList(new RefreshFilePropertiesAction());
	}
}
