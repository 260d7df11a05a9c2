/*
 * Metadata channel source tied to one workflow element, adding a table, label, column names and
 * row count for subclasses to provide. Its groups are narrowed to ElementGroup, which exposes the
 * element's name and reads values for the group's current row from the enclosing table's metadata
 * table.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.List;

public abstract class WorkflowElementTable extends MetadataChannels {

    private final WorkflowElement element;

    public WorkflowElementTable(WorkflowElement element) {
        this.element = element;
    }

    public WorkflowElement getElement() {
        return element;
    }

    public abstract MetadataTable getTable();

    public abstract String getLabel();

    public abstract List<String> getColumnNames();

    @Override
    public abstract List<? extends ElementGroup> getGroups();

    public abstract int rowCount();

    public abstract class ElementGroup extends ChannelGroup {


        public WorkflowElementTable owner() {
            return WorkflowElementTable.this;
        }

        public WorkflowElement getElement() {
            return owner().getElement();
        }

        public String getElementName() {
            return getElement().getName();
        }

        public abstract String getGroupingKey();

        public abstract String getTitle();

        public abstract String getNameAt(int column);

        public abstract String getValueAt(int column);

        public abstract ElementGroup getNext();

        public abstract MetadataRow getRow();

        /**
         * Matches the requested name against each column name of the table with equals and returns
         * the current row's string value for the first match, or null when no column has that
         * name.
         */
        public String getValueByName(String name) {
            MetadataTable table = getTable();
            MetadataRow currentRow = getRow();
            for (MetadataColumn column : table.columns()) {
                if (name.equals(column.name())) {
                    return currentRow.stringAt(column);
                }
            }
            return null;
        }

        /**
         * Example: title Sample A and grouping key Batch give Sample A (by Batch).
         */
        public String toString() {
            return getTitle() + " (by " + getGroupingKey() + ")";
        }
    }
}
