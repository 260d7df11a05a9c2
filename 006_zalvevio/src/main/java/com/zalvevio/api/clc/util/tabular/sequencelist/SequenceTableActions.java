/*
 * Maps a table column header to an edit action for one sequence field: name, description, Latin
 * name, taxonomy, common name, linearity or accession. Any other header gets null. Each action
 * extends EditDataAction and supplies a display name, an input component prefilled from the first
 * sequence in the source, a getter for a sequence's current value, and an updater. The updater
 * writes through SequenceEditingTools inside an undo-and-event block on that sequence, and a
 * PersistenceExceptionUnchecked from the write is caught and not rethrown. The linear action uses
 * a two-choice list instead of a text field and overrides the permission check to seek the
 * circularity-change permission.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.clc.util.tabular.EditListField;
import com.zalvevio.api.clc.util.tabular.EditTextField;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.awt.Component;
import java.util.List;

import javax.swing.JRadioButton;

public class SequenceTableActions
{
    /**
     * Wraps the selected sequences in a ListAsEditDataSource and delegates to the source-based
     * overload.
     */
    public static ClcAction getEditCellActionSequence(int row, int col, List<? extends Sequence> selectedSequences, ClcTableModel tableModel, ClcObject extraUndoObject, SequenceUpdateListener updatedValueListener)
    {
        final EditDataAction.EditDataSource<? extends Sequence> sequenceSource = new EditDataAction.ListAsEditDataSource<>(selectedSequences);
        return getEditCellActionSequence(row, col, sequenceSource, tableModel, extraUndoObject, updatedValueListener);
    }

    /**
     * The row is accepted but unused here; the choice of action depends only on the column header
     * text.
     */
    public static ClcAction getEditCellActionSequence(int row, int col, EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcTableModel tableModel, ClcObject extraUndoObject, SequenceUpdateListener updatedValueListener)
    {
        // Headers are matched exactly and case-sensitively, so "name" or "Latin Name" fall through
        // and return null.
        final String columnName = tableModel.getColumnName(col);
        if ("Name".equals(columnName))
        {
            return new EditNameAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Description".equals(columnName))
        {
            return new EditDescriptionAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Latin name".equals(columnName))
        {
            return new EditLatinNameAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Taxonomy".equals(columnName))
        {
            return new EditTaxonomyAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Common name".equals(columnName))
        {
            return new EditCommonNameAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Linear".equals(columnName))
        {
            return new EditLinearAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else if ("Accession".equals(columnName))
        {
            return new EditAccessionAction(sequenceSource, extraUndoObject, updatedValueListener);
        }
        else
        {
            // Callers receive null for any column without an edit action here.
            return null;
        }
    }

    /**
     * Edits a sequence's name through a text field.
     */
    private static class EditNameAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditNameAction(EditDataSource<? extends Sequence> basicSequenceSource,
                ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            // Passes the lowercase label "name", the source, the undo object and the listener to
            // EditDataAction.
            super("name", basicSequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Name";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            // Every sequence is accepted for update; this answer is the same in each action of
            // this class.
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            // Only element 0 prefills the field, so with several sequences whose names differ the
            // field shows the first one's. With an empty source the field is left as created.
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getName());
            }
            return editTextField;
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getName();
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            // The undo and event block is labelled with the action's name, "Edit Name", and wraps
            // only this one sequence's write.
            sequence.startUndoAndEventBlock(getName());
            try
            {
                // The manager passed here comes from EditDataAction and is used by the setter.
                SequenceEditingTools.setName(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                // Closing in finally keeps each start paired with an end, even when the setter
                // throws something other than the caught exception.
                sequence.endUndoAndEventBlock();
            }
        }
    }

    /**
     * Edits the description through a text field prefilled from the first sequence's description.
     */
    private static class EditDescriptionAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditDescriptionAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("description", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Description";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getDescription());
            }
            return editTextField;
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            sequence.startUndoAndEventBlock(getName());
            try
            {
                // Same undo block pattern as the name action, labelled "Edit Description".
                SequenceEditingTools.setDescription(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getDescription();
        }
    }

    /**
     * Edits the Latin name, labelled "latin name", prefilled from and read back through
     * getLatinName.
     */
    private static class EditLatinNameAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditLatinNameAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("latin name", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Latin Name";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getLatinName());
            }
            return editTextField;
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            sequence.startUndoAndEventBlock(getName());
            try
            {
                SequenceEditingTools.setLatinName(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getLatinName();
        }
    }

    /**
     * Edits the taxonomy text, labelled "taxonomy", through getTaxonomy and
     * SequenceEditingTools.setTaxonomy.
     */
    private static class EditTaxonomyAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditTaxonomyAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("taxonomy", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Taxonomy";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getTaxonomy());
            }
            return editTextField;
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            sequence.startUndoAndEventBlock(getName());
            try
            {
                SequenceEditingTools.setTaxonomy(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getTaxonomy();
        }
    }

    /**
     * Edits the common name, labelled "common name", through getCommonName and
     * SequenceEditingTools.setCommonName.
     */
    private static class EditCommonNameAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditCommonNameAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("common name", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Common Name";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getCommonName());
            }
            return editTextField;
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            sequence.startUndoAndEventBlock(getName());
            try
            {
                SequenceEditingTools.setCommonName(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getCommonName();
        }
    }

    /**
     * Edits whether a sequence is linear or circular by choosing one of two options instead of
     * typing text.
     */
    private static class EditLinearAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditLinearAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("linear", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Linear";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            // The option texts "Linear" and "Circular" must match the strings produced by
            // getLinearString and tested in updateValue, so the prefill and the round trip agree.
            EditListField editListField = new EditListField(new String[]{"Linear", "Circular"});
            if (source.getCount() > 0)
            {
                String firstLinear = getLinearString(source.getElement(0));
                // Prefills by walking the list field's child components and selecting the
                // JRadioButton whose text equals the first sequence's state; children that are not
                // radio buttons are skipped.
                for (Component component : editListField.getComponents())
                {
                    if (component instanceof JRadioButton && ((JRadioButton)component).getText().equals(firstLinear))
                    {
                        ((JRadioButton)component).setSelected(true);
                    }
                }
            }
            return editListField;
        }

        @Override
        protected boolean checkPermissions(Sequence sequence, Object permissionSeeker, Component owner)
        {
            // Unlike the other actions here, changing circularity requires PermissionToolsUi to
            // grant SEQUENCE_CHANGE_CIRCULARITY for the sequence, with the seeker and owner
            // component passed along.
            return PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, permissionSeeker, owner);
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            // Only the exact text "Linear" sets linear; "Circular", any other text and null all
            // yield false, meaning circular.
            final boolean newValue = "Linear".equals(value);
            sequence.startUndoAndEventBlock(getName());
            try
            {
                SequenceEditingTools.setLinear(sequence, newValue, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return getLinearString(sequence);
        }

        private String getLinearString(Sequence sequence)
        {
            // A linear sequence gives "Linear" and any other gives "Circular", matching the two
            // list options.
            return sequence.isLinear() ? "Linear" : "Circular";
        }
    }

    /**
     * Edits the accession, labelled "accession", prefilled from the first sequence's accession and
     * written through SequenceEditingTools.setAccession.
     */
    private static class EditAccessionAction extends EditDataAction<Sequence>
    {
        private static final long serialVersionUID = 1L;
        public EditAccessionAction(EditDataAction.EditDataSource<? extends Sequence> sequenceSource, ClcObject editorUndoObject, SequenceUpdateListener updatedValueListener)
        {
            super("accession", sequenceSource, editorUndoObject, updatedValueListener);
        }

        @Override
        public String getName()
        {
            return "Edit Accession";
        }

        @Override
        protected boolean canUpdate(Sequence sequence)
        {
            return true;
        }

        @Override
        protected EditDataAction.ValueComponent getEditComponent()
        {
            EditTextField editTextField = new EditTextField();
            if (source.getCount() > 0)
            {
                editTextField.setText(source.getElement(0).getAccession());
            }
            return editTextField;
        }

        @Override
        protected void updateValue(Sequence sequence, String value)
        {
            sequence.startUndoAndEventBlock(getName());
            try
            {
                SequenceEditingTools.setAccession(sequence, value, manager);
            }
            catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked)
            {
                // nothing
            }
            finally
            {
                sequence.endUndoAndEventBlock();
            }
        }

        @Override
        protected String getValue(Sequence sequence)
        {
            return sequence.getAccession();
        }
    }
}
