/*
 * Shows a read-only text entry, in the custom attribute group, for an attribute stored on the
 * object as an AttributeInfo. Caption, key and value all come from that info. The single action
 * removes the attribute from the object after a permission check, inside one undo block with a
 * history entry. Visibility rereads the object each time, so the widget stops showing once the
 * attribute has been removed, whether by this action or otherwise.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

/**
 * Widget for a custom attribute where the corresponding custom attribute class 
 * has been deleted.
 */
public class DanglingCustomAttributeWidget extends TextInfoEditorWidget<ClcObject> {

  /**
   * Captured at construction; caption, key and displayed value are read from this copy, not reread
   * from the object.
   */
  private final AttributeInfo info;


  public DanglingCustomAttributeWidget(ClcObjectInfoEditorContributionInput input, AttributeInfo info) {
    super(input);
    this.info = info;
  }
  
  
  @Override
  public String getCaption() {
    return info.getDescription();
  }


  @Override
  public ClcObjectInfoEditorWidgetGroup getGroup() {
    return CustomAttributeWidget.CUSTOM_ATTRIBUTE_GROUP;
  }


  @Override
  public String getKey() {
    return info.getClassKey();
  }


  @Override
  protected String getStringValueForDisplay(ClcObject object) {
    // Shows the value captured at construction, converted with toString, even if the object has
    // changed since.
    return info.getValue().toString();
  }

  
  @Override
  public boolean isVisible() {
    ClcObject object = getObject();
    String attributeClassId = info.getClassKey();
    // The class key is the only link back to the object; a null lookup means the attribute is gone
    // and the widget hides.
    AttributeInfo rereadInfo = object.getAttributeInfo(attributeClassId);
    return rereadInfo!=null;  
  }

  
  @Override
  public List<? extends ClcAction> getActions() {
    return Collections.singletonList(new RemoveDanglingAttributeAction());
  }

  
  
  private class RemoveDanglingAttributeAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;
    
    public RemoveDanglingAttributeAction() {
      // Binds the action to the editor's manager, which execute later uses for the main frame and
      // the history entry.
      init(input.getManager());
    }

    @Override
    public String getName() {
      return "Delete";
    } 
    
    protected void execute(ActionEvent e) throws Exception {
      ClcObject object = input.getObject();
      // Nothing is changed or recorded when the permission request is refused.
      if(PermissionToolsUi.seekPermission(object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, manager.getCurrentMainFrame())) {
        // Removal and history entry are grouped into one undo step named after the attribute, so
        // the end call must follow both.
        object.startUndoAndEventBlock(info.getDescription());
        HistoryEntry entry = new HistoryEntry(info.getDescription()+" deleted", getManager());
        object.removeAttributeInfo(info.getClassKey(), true);
        object.addHistory(entry);
        object.endUndoAndEventBlock();
      }
    }
    
    
  }
  
  
}
