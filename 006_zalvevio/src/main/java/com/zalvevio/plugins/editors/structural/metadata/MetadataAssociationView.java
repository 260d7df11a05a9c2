/*
 * Renders one MetadataAssociationModel as an open flip section whose title and label follow the
 * model status, with the model's refresh, delete and edit actions attached. newInstance builds the
 * components, then registers a change listener and draws once, so every later status change
 * redraws the section. The edit action asks for the new role name through an input dialog anchored
 * on the section. On success the label is HTML listing the key column first and then the remaining
 * columns as name : value rows, with column names and values XML-encoded.
 */
package com.zalvevio.plugins.editors.structural.metadata;

import com.zalvevio.api.base.tools.XMLTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetComponents;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MetadataAssociationView {

  public static final String VALUE_NOT_SPECIFIED = "(Not specified)";

  private final MetadataAssociationModel model;
  private final FlippingTitleComponent flip;
  private final JLabel contentLabel;


  /**
   * Wiring runs after the constructor has set every field, because the first refresh call reads
   * both the label and the flip section.
   */
  static MetadataAssociationView newInstance(MetadataAssociationModel model, JComponent container) {
    MetadataAssociationView view = new MetadataAssociationView(model, container);
    view.initEventHandling();
    return view;
  }


  private MetadataAssociationView(MetadataAssociationModel model, JComponent container) {
    this.model = model;
    contentLabel = new JLabel();
    // The edit action receives getNewRoleName as its renamer, so the dialog's answer becomes the
    // requested role.
    flip = ClcObjectInfoEditorWidgetComponents.createFlipSection("Metadata", contentLabel, new ClcAction[] {model.refreshAction(), model.deleteAction(), model.editAction(this::getNewRoleName) }, true);
    flip.setOpen(true);
  }


  void initEventHandling() {
    model.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        refresh();
      }

    });
    refresh();
  }


  private String getNewRoleName(String oldRoleName) {
    // The answer goes back to ChangeRoleAction, which ignores null or empty text.
    return ClcMessages.showInputDialog(flip, "Please enter the new role", "New role", new String[] {oldRoleName});
  }


  public static String getHeaderOnSuccess(MetadataAssociationModel model) {
    return "From '" + model.source() + "'";
  }


  public static String getPreambleOnSuccessFor(MetadataAssociationModel model) {
    // The role is XML-encoded because this text is inserted into the HTML label.
    return "This " + model.dataObjectTypeName() + " is '" + XMLTools.encodeToXML(model.association().role().asString()) + "' for:";
  }


  /**
   * Maps the model status to label text and section title; while refreshing, the previous text
   * stays but is greyed out.
   */
  private void refresh() {
    String title;
    switch (model.status()) {
      case FAILED:
        contentLabel.setText("The associated metadata cannot be accessed");
        contentLabel.setEnabled(false);
        title = "Unavailable";
        break;
      case SUCCEEDED:
        // The leading html tag makes the JLabel render the content as HTML.
        StringBuilder sb = new StringBuilder("<html>");
        MetadataColumn<?> keyColumn = model.keyColumn();
        List<MetadataColumn<?>> otherColumns = model.otherColumns();
        sb.append(getPreambleOnSuccessFor(model));
        sb.append("<table border=0 cellpadding=0 cellspacing=0>");
        // A table without a key column shows only the other columns.
        if (keyColumn != null) {
          appendValueFrom(keyColumn, sb);
        }
        if (!otherColumns.isEmpty()) {
          appendValuesFrom(otherColumns, sb);
        }
        sb.append("</table>");
        sb.append("</html>");
        contentLabel.setText(sb.toString());
        contentLabel.setEnabled(true);
        title = getHeaderOnSuccess(model);
        break;
      case REFRESHING:
        contentLabel.setEnabled(false);
        title = "Pending...";
        break;
      default:
        title = "Metadata";
        break;
    }
    flip.setTitle(title);
  }


  private void appendValuesFrom(List<MetadataColumn<?>> columns, StringBuilder sb) {
    for (MetadataColumn<?> column : columns) {
      appendValueFrom(column, sb);
    }
  }


  private void appendValueFrom(MetadataColumn<?> column, StringBuilder sb) {
    sb.append("<tr><td>");
    sb.append(XMLTools.encodeToXML(column.name()));
    sb.append("</td><td>&nbsp;:&nbsp;</td><td>");
    // A null cell is shown as the not-specified placeholder instead of an empty cell.
    String value = model.metadataValue(column);
    if (value != null) {
      sb.append(XMLTools.encodeToXML(value));
    } else {
      sb.append(VALUE_NOT_SPECIFIED);
    }
    sb.append("</td></tr>");
  }


  /**
   * The flip section is the only component the caller needs to add.
   */
  JComponent asComponent() {
    return flip;
  }

}
