/*
 * Editable, multi-line description field in the fixed fields group. It shows the object's
 * description, and when the user edits it, the widget writes the new text and records a history
 * entry holding the old and new values.
 */
package com.zalvevio.plugins.editors.structural.standard;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public class DescriptionWidget extends EditableTextInfoEditorWidget<ClcObject> {

	public DescriptionWidget(final ClcObjectInfoEditorContributionInput input) {
		super(input);
	}

	@Override
	public String getCaption() {
		return "Description";
	}

	@Override
	public ClcObjectInfoEditorWidgetGroup getGroup() {
		return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
	}

	@Override
	public String getKey() {
		return "description";
	}

	@Override
	protected String getStringValueForDisplay(final ClcObject object) {
		return object.getDescription();
	}

	@Override
	protected boolean isMultipleLinesSupported() {
		return true;
	}

	@Override
	protected void setValueByString(final ClcObject object, final String newStringValue) {
		// The entry is filled before setDescription runs, while the old description can still be
		// read and recorded.
		final HistoryEntry entry = new HistoryEntry("Description changed", getManager());
		// For example, changing "raw reads" to "trimmed reads" records Old description = raw reads
		// and New description = trimmed reads.
		entry.addParameterEntry("Old description", object.getDescription());
		entry.addParameterEntry("New description", newStringValue);
		object.setDescription(newStringValue);
		object.addHistory(entry);

	}
}
