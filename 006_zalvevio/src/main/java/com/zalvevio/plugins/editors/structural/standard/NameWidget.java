/*
 * Editable name field that rejects a null value and strips HTML tags from the entered text. It
 * renames the object through its parent when it has one, and leaves the object's dirty flag
 * unchanged.
 */
package com.zalvevio.plugins.editors.structural.standard;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NameWidget extends EditableTextInfoEditorWidget<ClcObject> {

    public NameWidget(final ClcObjectInfoEditorContributionInput input) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Name";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "name";
    }

    @Override
    protected String validateValue(ClcObject object, String newStringValue) {
        if (newStringValue == null) {
            // Only null is refused here; any other value, including an empty string, goes on to
            // the inherited validation.
            return "The name cannot be blank";
        }
        return super.validateValue(object, newStringValue);
    }

    @Override
    protected void setValueByString(ClcObject object, String newStringValue) {
        final String text = StringTools.removeHtmlTag(newStringValue);
        // The flag is saved before renaming and restored afterwards, so a rename leaves the dirty
        // state as it was: a clean object stays clean.
        boolean oldDirty = object.isDirty();
        if (object.getParent() != null) {
            // An object with a parent is renamed through that parent; an object without one gets
            // setName directly.
            object.getParent().renameChild(object, text);
        } else {
            object.setName(text);
        }
        object.setDirty(oldDirty);
    }

    @Override
    protected String getStringValueForDisplay(final ClcObject object) {
        return object.getName();
    }
}
