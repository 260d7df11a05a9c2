/*
 * Shows a list of persistence structures as table rows and a set of custom attributes as columns.
 * Each cell is read from the row object's attribute info, looked up by the column attribute's
 * class key. The column's attribute type string decides both the cell class reported to the table
 * and how a stored value is converted for display; hyperlink values are wrapped as HTML. The table
 * reports row selections through rowsSelected, and getCellActionGroup builds an edit submenu whose
 * data source copies that selection, so a selection must be reported before a cell menu is
 * requested.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

public class CustomAttributesTableModel extends RepaintableTableModel
{
    private static final long serialVersionUID = -9108481902297552150L;

    /**
     * One column per entry, in array order; a column index is used directly as an index into this
     * array.
     */
    private final CustomAttribute[] customAttributes;
    /**
     * One row per entry; an entry may be null, which getValueAt shows as an empty cell.
     */
    private final List<? extends PersistenceStructure> persistenceStructures;
    /**
     * Handed to each edit action as its undo object.
     */
    private final ClcObject extraUndoObject;

    private final CustomAttributesUpdateListener updatedValueListener;

    /**
     * Latest selection reported by the table, as indices into persistenceStructures; null until
     * rowsSelected is first called.
     */
    private int[] selectedRows;

    public CustomAttributesTableModel(
            CustomAttribute[] customAttributes,
            List<? extends PersistenceStructure> persistenceStructures,
            ClcObject extraUndoObject,
            CustomAttributesUpdateListener updatedValueListener)
    {
        this.customAttributes = customAttributes;
        this.persistenceStructures = persistenceStructures;
        this.extraUndoObject = extraUndoObject;
        this.updatedValueListener = updatedValueListener;
    }

    /**
     * Returns null, shown as an empty cell, when the row is null, the attribute info is missing,
     * the value is null, or reading throws PersistenceExceptionUnchecked; otherwise the raw value
     * is converted according to the column type.
     */
    @Override
    public Object getValueAt(int row, int column)
    {
        PersistenceStructure persistenceStructure = persistenceStructures.get(row);
        if (persistenceStructure == null)
        {
            return null;
        }

        try
        {
            AttributeInfo attributeInfo
                    = persistenceStructure
                    .getObject()
                    .getAttributeInfo(customAttributes[column].getClassKey());
            if ( attributeInfo == null )
            {
                return null;
            }

            Serializable value = attributeInfo.getValue();
            if ( value == null )
            {
                return null;
            }

            return getValueForTable(column, value);
        }
        catch (PersistenceExceptionUnchecked e)
        {
            return null;
        }
    }

    @Override
    public int getRowCount()
    {
        return persistenceStructures.size();
    }

    @Override
    public int getColumnCount()
    {
        return customAttributes.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return customAttributes[column].getDescription();
    }

    /**
     * Tests integer, then decimal, then boolean types; every other type, including text, list and
     * hyperlink columns, falls back to String.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        if (isIntegerColumn(columnIndex))
        {
            return Integer.class;
        }

        if (isDecimalColumn(columnIndex))
        {
            return IoArray.Double.class;
        }

        if (isBooleanColumn(columnIndex))
        {
            return Boolean.class;
        }

        return String.class;
    }

    /**
     * Prefixes the attribute description, so a column described as Height gives "Location
     * attribute: Height".
     */
    @Override
    public String getColumnDescription(int col)
    {
        return "Location attribute: " + getColumnName(col);
    }

    /**
     * Keeps the array as given; CustomAttributesEditDataSource takes its own copy when a menu is
     * built.
     */
    @Override
    public void rowsSelected(int[] rowsSelected)
    {
        this.selectedRows = rowsSelected;
    }

    /**
     * Converts a non-null stored value to the kind the column expects. Values already of that kind
     * pass through, and others are parsed from their string form by CustomAttributeEditingTools.
     * For example, a stored Integer 3 in a decimal column becomes the Double 3.0 through
     * doubleValue, while a stored string goes through tryGetDecimalFromCustomAttributeValue.
     */
    private Object getValueForTable(int columnIndex, Serializable attributeInfoValue) {
        if (isIntegerColumn(columnIndex))
        {
            if (attributeInfoValue instanceof Integer)
            {
                return attributeInfoValue;
            }

            return CustomAttributeEditingTools.tryGetIntegerFromCustomAttributeValue(attributeInfoValue.toString());
        }

        if (isDecimalColumn(columnIndex))
        {
            if (attributeInfoValue instanceof Number)
            {
                return ((Number) attributeInfoValue).doubleValue();
            }

            return CustomAttributeEditingTools.tryGetDecimalFromCustomAttributeValue(attributeInfoValue.toString());
        }

        if (isBooleanColumn(columnIndex))
        {
            if (attributeInfoValue instanceof Boolean)
            {
                return attributeInfoValue;
            }

            return CustomAttributeEditingTools.getBooleanFromCustomAttributeValue(attributeInfoValue.toString());
        }

        // The link text serves as both hyperlink target and label, and the plain text is also kept
        // on the HtmlString through setString.
        if (isLinkColumn(columnIndex))
        {
            String s = attributeInfoValue.toString();
            String html = "<html>" + HtmlTools.getHyperlink(s, s) + "</html>";
            HtmlString htmlString = new HtmlString(html);
            htmlString.setString(s);
            return htmlString;
        }

        // Text, list and any other types are shown as stored.
        return attributeInfoValue;
    }

    /**
     * These four type tests use the same type names as EditAttributeAction.getEditComponent, so a
     * new type has to be added in both places.
     */
    private boolean isIntegerColumn(int columnIndex) {
        String attributeType = customAttributes[columnIndex].getAttributeType();
        return "Number".equals(attributeType)
                || "Bounded number".equals(attributeType);
    }

    private boolean isDecimalColumn(int columnIndex) {
        String attributeType = customAttributes[columnIndex].getAttributeType();
        return "Decimal number".equals(attributeType)
                || "Bounded decimal number".equals(attributeType);
    }

    private boolean isBooleanColumn(int columnIndex) {
        String attributeType = customAttributes[columnIndex].getAttributeType();
        return "Checkbox".equals(attributeType);
    }

    private boolean isLinkColumn(int columnIndex) {
        String attributeType = customAttributes[columnIndex].getAttributeType();
        return "Hyper Link".equals(attributeType);
    }

    /**
     * Builds a submenu titled after the clicked column's attribute, holding one
     * EditAttributeAction. That action edits the attribute on every row of the selection last
     * passed to rowsSelected, not only on the clicked row.
     */
    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event)
    {
        CustomAttribute customAttribute = customAttributes[col];

        ActionGroup editSingletonGroup = new ActionGroup(
                getManager(),
                "lkh",
                String.format("Edit %s", customAttribute.getDescription()),
                ActionGroup.SUBMENUTYPE,
                null);

        // Created here so it snapshots the selection when the menu opens; later selection changes
        // do not alter which rows the action edits.
        EditDataAction.EditDataSource<PersistenceStructure> editDataSource = new CustomAttributesEditDataSource();
        EditAttributeAction editAttributeAction = new EditAttributeAction(
                editDataSource,
                customAttribute,
                extraUndoObject,
                updatedValueListener);
        editAttributeAction.init(getManager());
        editSingletonGroup.addAction(editAttributeAction);

        return editSingletonGroup;
    }

    /**
     * Every action and group here uses the one shared WorkbenchManager instance.
     */
    private static WorkbenchManager getManager() {
        return WorkbenchManager.getSharedInstance();
    }

    /**
     * Serves the rows to edit by position in the snapshot: a snapshot of {4, 7} gives a count of
     * 2, and element 1 is persistenceStructures.get(7).
     */
    private class CustomAttributesEditDataSource implements EditDataAction.EditDataSource<PersistenceStructure>
    {
        private final int[] selectedRowsSnapshot;

        public CustomAttributesEditDataSource()
        {
            // Copies the array so that later rowsSelected calls, or changes to the array the table
            // passed in, do not affect this edit; selectedRows must be non-null at this point.
            this.selectedRowsSnapshot = Arrays.copyOf(selectedRows, selectedRows.length);
        }

        @Override
        public int getCount()
        {
            return selectedRowsSnapshot.length;
        }

        @Override
        public PersistenceStructure getElement(int index)
        {
            int psIndex = selectedRowsSnapshot[index];
            PersistenceStructure ps = persistenceStructures.get(psIndex);
            // Unlike getValueAt, which shows a null row as empty, an edit stops with
            // IllegalStateException naming the index and the list class.
            if (ps == null)
            {
                throw new IllegalStateException("Got null persistence structure at " + psIndex + " from " + persistenceStructures.getClass().getName());
            }

            return ps;
        }
    }
}
