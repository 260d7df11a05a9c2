/*
 * Edits one custom attribute as a plain text component supplied by the editor widget toolkit, with
 * CustomAttributeWidget running the shared lifecycle and calling back into this class to build the
 * component, show a new value, and store an edited one. The component is hidden while the
 * attribute has no value, and the actions list starts with an edit action followed by the
 * inherited ones.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetComponents;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

/**
 * Text field for editing a custom attribute.
 */
public class CustomTextAttributeWidget extends CustomAttributeWidget<JTextComponent, CustomAttribute> {

  
  public CustomTextAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomAttribute customAttribute) {
    super(input, customAttribute);
  }


  @Override
  protected JTextComponent createAttributeComponent() {
    return ClcObjectInfoEditorWidgetComponents.createPlainTextComponent(input);
  }


  @Override
  protected void updateWidget(String newValue) {
    getAttributeComponent().setText(newValue);
  }


  @Override
  protected boolean isShowAttributeComponentWhenNotSet() {
    // Returning false keeps the text component hidden for an object that has no value for this
    // attribute.
    return false;
  }
  
  
  
  @Override
  protected void setAttributeOnObject(String newValue) {
    if("".equals(newValue)) { //Empty value on a still unset attribute is stored directly
      // The shortcut applies only while the stored value is null, so an empty string typed over an
      // existing value still goes through the inherited storing path.
      String value = CustomAttributeEditingTools.getCustomAttributeValue(getObject(), customAttribute);
      if(value==null) {
        CustomAttributeEditingTools.setCustomAttributeValue(getObject(), customAttribute, newValue, getManager());
        return;
      }
    }
    super.setAttributeOnObject(newValue);
  }
  
  
  @Override
  public List<? extends ClcAction> getActions() {
    List<ClcAction> result = new ArrayList<ClcAction>();
    // Added first so the edit action comes before every inherited action in the returned list.
    result.add(new EditAttributeAction());
    result.addAll(super.getActions());
    return result;
  }


}
