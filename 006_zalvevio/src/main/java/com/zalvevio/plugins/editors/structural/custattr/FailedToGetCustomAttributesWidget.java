/*
 * Shows a read-only text entry in the custom attribute group, with a fixed caption and key,
 * reporting that custom attributes could not be loaded for the object. The displayed value is
 * built from the message of the exception passed at construction.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Text info editor widget for use if it fails to retrieve the custom attributes
 * for an object.
 */
public class FailedToGetCustomAttributesWidget extends TextInfoEditorWidget<ClcObject> {

  private final Exception exception;


  public FailedToGetCustomAttributesWidget(ClcObjectInfoEditorContributionInput input, Exception exception) {
    super(input);
    this.exception = exception;
  }


  @Override
  public ClcObjectInfoEditorWidgetGroup getGroup() {
    return CustomAttributeWidget.CUSTOM_ATTRIBUTE_GROUP;
  }


  @Override
  public String getCaption() {
    return "Custom attributes failure";
  }


  @Override
  public String getKey() {
    return "customAttributesFailure";
  }


  @Override
  protected String getStringValueForDisplay(ClcObject object) {
    // A null exception message shows as "null" through string concatenation.
    return "Failed to get custom attributes: " + exception.getMessage();
  }


}
