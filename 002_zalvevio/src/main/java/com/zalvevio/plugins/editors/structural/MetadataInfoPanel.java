/*
 * Renders one metadata association as a collapsible titled section whose label shows the
 * association's role and column values as HTML. create builds the section with refresh, dissociate
 * and edit-role actions, then init subscribes a ModelChangeListener so that every model change
 * re-runs refresh. refresh sets the label and the title from the model's state. The model's
 * edit-role action calls promptRole with the current role to ask the user for a new one.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.tools.XMLTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetComponents;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Displays information about this object's associations to metadata.
 */
final class MetadataInfoPanel {

    private final MetadataAssociationModel model;
    private final FlippingTitleComponent titleComponent;
    private final JLabel valueLabel;

    /**
     *
     * @param model a model which can provide information about this object's metadata association.
     * @param parentComponent the component the panel belongs to.
     * @return the new panel.
     */
    static MetadataInfoPanel create(MetadataAssociationModel model, JComponent parentComponent) {
        MetadataInfoPanel instance = new MetadataInfoPanel(model, parentComponent);
        instance.init();
        return instance;
    }

    private MetadataInfoPanel(MetadataAssociationModel model, JComponent parentComponent) {
        this.model = model;
        valueLabel = new JLabel();
        // The model builds the edit action and calls back with the current role; the lambda
        // returns whatever the input dialog returns.
        ClcAction editRole = model.createEditRoleAction((String originalRole) -> {
            return promptRole(originalRole);
        });
        titleComponent = ClcObjectInfoEditorWidgetComponents.createFlipSection("Metadata",
            valueLabel, new ClcAction[] {model.getRefreshAction(), model.getDissociateAction(), editRole}, true);
        // The section starts expanded.
        titleComponent.setOpen(true);
    }

    void init() {
        model.addChangeListener(new ModelChangeListener(this));
        refresh();
    }

    private String promptRole(String currentRole) {
        String role = currentRole;
        role = ClcMessages.showInputDialog(titleComponent,
            "Please enter the new role",
            "New role",
            new String[] {currentRole});
        return role;
    }

    /**
     * Rebuilds the label text, its enabled state and the section title from the model's current
     * state.
     */
    final void refresh() {
        final String title;
        switch (model.getState()) {
            // On failure the label text is replaced and the label is greyed out.
            case FAILED:
                valueLabel.setText("The associated metadata cannot be accessed");
                valueLabel.setEnabled(false);
                title = "Unavailable";
                break;
            case SUCCEEDED:
                // For example, role control, object type sequence and a column Sample holding A1
                // give the line This sequence is 'control' for:, followed by a one-row table
                // reading Sample : A1.
                StringBuilder htmlText = new StringBuilder("<html>");
                MetadataColumn selectedColumn = model.getSelectedColumn();
                List<MetadataColumn<?>> selectedColumns = model.getSelectedColumns();
                htmlText.append("This ").append(model.getObjectTypeName()).append(" is '")
                    .append(XMLTools.encodeToXML(model.getAssociation().role().asString()))
                    .append("' for:");
                htmlText.append("<table border=0 cellpadding=0 cellspacing=0>");
                // The single selected column, if any, is listed first, followed by the list of
                // selected columns.
                if (selectedColumn != null) {
                    appendColumn(selectedColumn, htmlText);
                }
                if (!selectedColumns.isEmpty()) {
                    appendColumns(selectedColumns, htmlText);
                }
                htmlText.append("</table>");
                htmlText.append("</html>");
                valueLabel.setText(htmlText.toString());
                valueLabel.setEnabled(true);
                // The source name goes into the title without encoding.
                title = "From '" + model.getSourceName() + "'";
                break;
            // While refreshing, the label keeps its previous text but is disabled, and only the
            // title changes.
            case REFRESHING:
                valueLabel.setEnabled(false);
                title = "Pending...";
                break;
            default:
                title = "Metadata";
        }
        titleComponent.setTitle(title);
    }

    private void appendColumns(List<MetadataColumn<?>> selectedColumns, StringBuilder htmlText) {
        for (MetadataColumn<?> column : selectedColumns) {
            appendColumn(column, htmlText);
        }
    }

    /**
     * The column name and value pass through XMLTools.encodeToXML before entering the HTML; the
     * fixed markup around them does not.
     */
    private void appendColumn(MetadataColumn<?> column, StringBuilder htmlText) {
        htmlText.append("<tr><td>");
        htmlText.append(XMLTools.encodeToXML(column.name()));
        htmlText.append("</td><td>&nbsp;:&nbsp;</td><td>");
        String value = model.getValue(column);
        if (value != null) {
            htmlText.append(XMLTools.encodeToXML(value));
        } else {
            // A null value is shown as (Not specified) instead of an empty cell.
            htmlText.append("(Not specified)");
        }
        htmlText.append("</td></tr>");
    }

    JComponent getComponent() {
        return titleComponent;
    }
}
