/*
 * Presents a list of sequences as a table with one row per sequence and one column per recognized
 * annotation key found across the list. The column set lives in columnDefinitions. The constructor
 * fills it through updateColumns, and later calls rebuild it only when the key set has changed.
 * Each column turns a sequence's raw annotation into a cell value: a known cell provider formats
 * it, or it is passed through (Serializable values as they are, others as their toString). For
 * editable columns, the context menu offers an edit action and a delete action built on the same
 * list and update callback.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.AnnotationNameComparator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationDescriptions;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationTableCellProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationTableCellProviders;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;

/**
 * The part of a table model showing all annotations for all sequences in a list.
 */
public class SequenceListSequenceAnnotationPartTableModel extends RepaintableTableModel
{
    private static final long serialVersionUID = 1L;
    /** The list of sequences */
    private final SequenceList list;
    /** The callback for when annotations are updated/removed */
    private final SequenceListAnnotationsUpdatedCallback updatedCallback;
    /** The columns we show in the table */
    private final List<ColumnDefinition> columnDefinitions;
    /**
     * Create a new table model over a list of sequences, and all sequence annotations on those sequences.
     * @param list the sequence list
     * @param updatedCallback the callback for when annotations are updated/removed
     */
    public SequenceListSequenceAnnotationPartTableModel(SequenceList list, SequenceListAnnotationsUpdatedCallback updatedCallback)
    {
        this.list = list;
        this.updatedCallback = updatedCallback;
        // Starts empty so the first updateColumns call compares against an empty key set; if the
        // list has no recognized keys, both sets are empty and no columns are created.
        this.columnDefinitions = new ArrayList<ColumnDefinition>();
        updateColumns();
    }

    /**
     * Recompute the column definitions to reflect the current set of annotations on all of the sequences.
     * @return true if the set of to show columns was updated, false otherwise
     */
    public boolean updateColumns()
    {
        // only rebuild the columns when the set of annotation keys has changed
        final Set<String> existingAnnotationKeys = new HashSet<String>(columnDefinitions.size());
        // Collects the keys behind the current columns so they can be compared with the keys now
        // present on the sequences.
        for (ColumnDefinition columnDefinition : columnDefinitions)
        {
            existingAnnotationKeys.add(columnDefinition.getAnnotationKey());
        }
        // Copying into a HashSet makes the comparison order-free and collapses duplicate keys, so
        // {a, b} and {b, a} count as unchanged.
        final Set<String> newAnnotationKeys = new HashSet<String>(SequenceAnnotationCommons.getRecognizedAnnotationKeys(list));
        // Only keys are compared, so an unchanged key set keeps the existing definitions,
        // descriptions and providers, and returns false.
        if (!newAnnotationKeys.equals(existingAnnotationKeys))
        {
            // Rebuilds from scratch, so a column index read before a true return may point at a
            // different annotation afterwards.
            columnDefinitions.clear();
            for (String annotationKey : newAnnotationKeys)
            {
                // The derived name, not the key, drives provider lookup, the description,
                // editability and the header text.
                final String annotationName = SequenceAnnotationKeys.getAnnotationNameFromKey(annotationKey);
                final ColumnDefinition columnDefinition;
                if (SequenceKnownAnnotationTableCellProviders.hasProvider(annotationName))
                {
                    final SequenceKnownAnnotationTableCellProvider cellProvider = SequenceKnownAnnotationTableCellProviders.getProvider(annotationName);
                    columnDefinition = new FormattedColumnDefinition(annotationKey, annotationName, cellProvider);
                }
                else
                {
                    columnDefinition = new DefaultColumnDefinition(annotationKey, annotationName);
                }
                columnDefinitions.add(columnDefinition);
            }
            // HashSet iteration order is unspecified, so sorting by annotation name gives the
            // columns a fixed order.
            Collections.sort(columnDefinitions, ColumnDefinitionComparator.INSTANCE);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getRowCount()
    {
        // One row per element of the list, read fresh on each call.
        return list.size();
    }

    @Override
    public int getColumnCount()
    {
        return columnDefinitions.size();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        // The column index goes straight into columnDefinitions; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        final ColumnDefinition columnDefinition = columnDefinitions.get(columnIndex);
        return columnDefinition.getAnnotationName();
    }

    @Override
    public String getToolTip(int columnIndex)
    {
        final ColumnDefinition columnDefinition = columnDefinitions.get(columnIndex);
        return columnDefinition.getDescription();
    }

    @Override
    public Serializable getValueAt(int rowIndex, int columnIndex)
    {
        // The row's element is fetched by index on every cell read and cast to BasicSequence; an
        // element of another type would throw ClassCastException.
        final BasicSequence bs = (BasicSequence)list.asIoListofBasicSequences().get(rowIndex);
        final ColumnDefinition columnDefinition = columnDefinitions.get(columnIndex);
        return columnDefinition.getValueForTable(bs);
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event)
    {
        final ColumnDefinition columnDefinition = columnDefinitions.get(col);
        // Editability is decided per column from the annotation name, not per row.
        if (columnDefinition.isEditable())
        {
            final WorkbenchManager manager = WorkbenchManager.getSharedInstance();
            final ActionGroup group = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
            final String annotationKey = columnDefinition.getAnnotationKey();
            final String annotationName = columnDefinition.getAnnotationName();
            // Only the edit action gets the selected rows; the delete action is built from the
            // list, callback, key and name alone.
            group.addAction(new EditAnnotationAction(this.list, this.updatedCallback, selectedRows, annotationKey, annotationName));
            group.addAction(new DeleteAnnotationAction(this.list, this.updatedCallback, annotationKey, annotationName));
            return group;
        }
        else
        {
            // Non-editable columns fall back to the superclass's cell action group.
            return super.getCellActionGroup(row, col, selectedRows, table, event);
        }
    }

    /**
     * Holds a column's key, display name and tooltip, all fixed at construction; subclasses decide
     * how a raw annotation value becomes a cell value.
     */
    private static abstract class ColumnDefinition
    {
        protected final String annotationKey;
        protected final String annotationName;
        protected final String description;

        public ColumnDefinition(String annotationKey, String annotationName)
        {
            this.annotationKey = annotationKey;
            this.annotationName = annotationName;
            // A known description is used when one exists for the name; otherwise the tooltip is
            // USER_FACING_NAME_FOR_ANNOTATION_CAP followed by ": " and the name, so a name
            // "strain" yields that label plus ": strain".
            if (SequenceKnownAnnotationDescriptions.hasDescription(annotationName))
            {
                description = SequenceKnownAnnotationDescriptions.getDescription(annotationName);
            }
            else
            {
                description = SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + ": " + annotationName;
            }
        }

        public String getAnnotationKey()
        {
            return annotationKey;
        }

        public String getAnnotationName()
        {
            return annotationName;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * Looks the annotation up by its full key, then hands the raw value to the subclass
         * conversion.
         */
        public Serializable getValueForTable(BasicSequence bs)
        {
            Object value = bs.getAnnotation(annotationKey);
            return getValueForTable(value);
        }

        public boolean isEditable()
        {
            // Computed on each call rather than stored, so it reflects SequenceEditingTools at the
            // time of the query.
            return SequenceEditingTools.isAnnotationEditable(annotationName);
        }

        protected abstract Serializable getValueForTable(Object annotationValue);
    }

    private static class FormattedColumnDefinition extends ColumnDefinition
    {
        private final SequenceKnownAnnotationTableCellProvider cellProvider;

        public FormattedColumnDefinition(String annotationKey, String annotationName, SequenceKnownAnnotationTableCellProvider cellProvider)
        {
            super(annotationKey, annotationName);
            this.cellProvider = cellProvider;
        }

        @Override
        protected Serializable getValueForTable(Object annotationValue)
        {
            // A missing annotation yields a null cell without calling the provider, so the
            // provider only ever sees non-null values.
            if (annotationValue == null)
            {
                return null;
            }
            // The provider receives the annotation name as well as the value, so one provider can
            // format differently per name.
            return this.cellProvider.getForTable(annotationName, annotationValue);
        }
    }

    private static class DefaultColumnDefinition extends ColumnDefinition
    {
        public DefaultColumnDefinition(String annotationKey, String annotationName)
        {
            super(annotationKey, annotationName);
        }

        @Override
        protected Serializable getValueForTable(Object annotationValue)
        {
            // Null stays null. A Serializable value such as an Integer 5 is returned as that same
            // Integer. Any other object becomes its toString so the return type still holds.
            if (annotationValue == null)
            {
                return null;
            }
            else if (annotationValue instanceof Serializable)
            {
                return (Serializable)annotationValue;
            }
            else
            {
                return annotationValue.toString();
            }
        }
    }

    /**
     * Orders columns by annotation name only; two columns with equal names compare as 0, and
     * Collections.sort, being stable, leaves them in the order the HashSet produced.
     */
    private static class ColumnDefinitionComparator implements Comparator<ColumnDefinition>
    {
        /**
         * The comparator holds no state, so a single shared instance serves every sort.
         */
        public static final ColumnDefinitionComparator INSTANCE = new ColumnDefinitionComparator();

        @Override
        public int compare(ColumnDefinition o1, ColumnDefinition o2)
        {
            final String n1 = o1.getAnnotationName();
            final String n2 = o2.getAnnotationName();
            return AnnotationNameComparator.INSTANCE.compare(n1, n2);
        }
    }
}
