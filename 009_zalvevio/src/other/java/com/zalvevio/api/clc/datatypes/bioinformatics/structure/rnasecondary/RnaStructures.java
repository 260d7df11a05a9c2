/*
 * Holds an ordered list of RnaStructure objects that RnaStructureAnnotationTools attaches to a
 * Sequence, along with the index of the currently selected structure. Methods that change the list
 * snapshot it first and post a ChangeEdit. That edit swaps the snapshot with the live list on undo
 * and redo, then fires a structures-changed event. While the list is non-empty, the permission
 * methods block residue changes and insertions or deletions. A residue replacement or sequence
 * reversal clears the list, because the stored structures would no longer fit the residues.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary.RnaStructureAnnotationTools;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructuresValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;

public final class RnaStructures implements Replaceable,
        CloneableAnnotation,
        SizeEstimateable,
        NotifyResiduesReplacedPermissionController,
        NotifySequenceReversedPermissionController {
    private static final long serialVersionUID = 3193760182511703719L;
    private List<RnaStructure> structures;
    /**
     * Not serialized; resetTransientData recomputes it after construction, restore and every list
     * change. A value of -1 means no selection.
     */
    private transient int selectedStructureIndex;
    private static final String[] messages;

    public static RnaStructures getStructures(Sequence seq) {
        Object o = RnaStructureAnnotationTools.getStructures(seq);
        return RnaStructure.checkState | o instanceof RnaStructures ? (RnaStructures) o : null;
    }

    public static void setStructures(Sequence seq, RnaStructures structures) {
        RnaStructureAnnotationTools.setStructures(seq, structures);
    }

    public RnaStructures(RnaStructure structure) {
        this.structures = new ArrayList<RnaStructure>(1);
        if (!RnaStructure.checkState) {
            // A null structure leaves the list empty, so resetTransientData sets the selection to
            // -1.
            if (structure != null) {
                this.structures.add(structure);
            }
            this.resetTransientData();
        }
    }

    public RnaStructures(List<RnaStructure> structures) {
        // The list is copied, so later changes to the caller's list do not reach this object. A
        // null list throws NullPointerException.
        this.structures = new ArrayList<RnaStructure>(structures);
        this.resetTransientData();
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // The estimate is the size of one object plus each structure's own estimate.
        int size = SizeEstimateable.SizeUnit.OBJECTS.toBytes(1);
        int num = this.structures.size();
        for (int i = 0; i < num; ++i) {
            RnaStructure structure = this.structures.get(i);
            size += structure.getEstimatedSizeInBytes();
            if (RnaStructure.checkState) {
                break;
            }
        }

        return size;
    }

    public int getStructureCount() {
        return this.structures.size();
    }

    public RnaStructure getStructure(int i) {
        return this.structures.get(i);
    }

    public RnaStructure getStructureById(String id) {
        // Linear search comparing each structure's ID with equals; returns null when no structure
        // matches.
        for (int i = 0, num = this.structures.size(); i < num; ++i) {
            RnaStructure result = this.structures.get(i);
            if (RnaStructure.checkState) {
                break;
            }
            if (result.getID().equals(id)) {
                return result;
            }
        }

        return null;
    }

    public String getIdOfSelectedStructure() {
        RnaStructure structure = this.getSelectedStructure();
        return !RnaStructure.checkState && structure == null ? null : structure.getID();
    }

    public int indexOf(RnaStructure structure) {
        return this.structures.indexOf(structure);
    }

    public RnaStructure getSelectedStructure() {
        if(!RnaStructure.checkState) {
            // An index of -1, set for an empty list or by selecting a structure not in the list,
            // reports no selection.
            if (this.selectedStructureIndex == -1) {
                return null;
            }
        }

        return this.getStructure(this.selectedStructureIndex);
    }

    public int getSelectedStructureIndex() {
        return this.selectedStructureIndex;
    }

    public void setSelectedStructure(Sequence seq, RnaStructure struct) {
        // indexOf returns -1 for a structure that is not in the list, which clears the selection.
        this.setSelectedStructureIndex(seq, this.indexOf(struct));
    }

    public void setSelectedStructureIndex(Sequence seq, int index) {
        // The index is not range-checked, and the selection event fires on every call, even when
        // the index is unchanged.
        this.selectedStructureIndex = index;
        seq.fireEvent(new RnaStructureSelectionChangedEvent(seq));
    }

    public void addAll(Sequence seq, List<RnaStructure> elements) {
        seq.startUndoAndEventBlock(messages[6]);
        // The copy is taken before the mutation, so ChangeEdit can bring back the old contents.
        // The block opened above groups the edit and the event so they end together in
        // endUndoAndEventBlock.
        ArrayList oldStructures = new ArrayList(this.structures);
        this.structures.addAll(elements);
        seq.postEdit(new RnaStructures.ChangeEdit(seq, oldStructures));
        RnaStructureAnnotationTools.fireStructuresChangedEvent(seq);
        // After any change, the selection moves to the first structure, or to -1 if the list is
        // empty.
        this.resetTransientData();
        seq.setDirty(true);
        seq.endUndoAndEventBlock();
    }

    public void delete(Sequence seq, RnaStructure structure) {
        int index = this.structures.indexOf(structure);
        if(!RnaStructure.checkState) {
            if (index < 0) {
                // The exception is thrown before any undo block is opened, so no block is left
                // unclosed.
                throw new IllegalArgumentException(messages[2] + structure);
            }

            seq.startUndoAndEventBlock(messages[3]);
        }

        ArrayList oldStructures = new ArrayList(this.structures);
        this.structures.remove(index);
        seq.postEdit(new RnaStructures.ChangeEdit(seq, oldStructures));
        RnaStructureAnnotationTools.fireStructuresChangedEvent(seq);
        this.resetTransientData();
        seq.setDirty(true);
        seq.endUndoAndEventBlock();
    }

    public void deleteAll(Sequence seq) {
        seq.startUndoAndEventBlock(messages[0]);
        // Even on an empty list, an edit is posted and the sequence is marked dirty.
        ArrayList oldStructures = new ArrayList(this.structures);
        this.structures.clear();
        seq.postEdit(new RnaStructures.ChangeEdit(seq, oldStructures));
        RnaStructureAnnotationTools.fireStructuresChangedEvent(seq);
        this.resetTransientData();
        seq.setDirty(true);
        seq.endUndoAndEventBlock();
    }

    public List<RnaStructure> getStructures() {
        // Returns a read-only view that reflects later changes to this object's list.
        return Collections.unmodifiableList(this.structures);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(messages[5]);
        for (int i = 0, num = this.structures.size(); i < num; ++i) {
            // Each structure is written after the prefix in messages[4] and followed by a newline.
            sb.append(messages[4]).append(this.structures.get(i)).append('\n');
            if(RnaStructure.checkState) {
                break;
            }
        }

        sb.append("");
        return sb.toString();
    }

    @Deprecated
    public RnaStructures() {
    }

    @Deprecated
    public void restoreState(Object data) throws ObjectStreamException {
        // The deserialized list is adopted as is, and the selection is then recomputed.
        this.structures = ((RnaStructuresValue) data).structures;
        this.resetTransientData();
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        RnaStructuresValue data = new RnaStructuresValue();
        // The live list is shared with the value object, not copied.
        data.structures = this.structures;
        return data;
    }

    @Override
    public void notifyResiduesReplaced(ClcObject object, byte[] array, int firstSet, int numAffected) {
        if (!RnaStructure.checkState) {
            if (object != null) {
                // The current list is posted as the undo snapshot before clearing, so undo
                // restores the structures. With a null object there is no edit and no event, only
                // the clear.
                object.postEdit(new ChangeEdit(object, new ArrayList<RnaStructure>(this.structures)));
            }

            this.structures.clear();
            this.resetTransientData();
            if (object == null) {
                return;
            }
        }

        RnaStructureAnnotationTools.fireStructuresChangedEvent(object);
    }

    public Permissions getReservedPermissions(ClcObject object, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getDeniedPermissions(ClcObject object, Object o) {
        // Returns no permissions when the list is empty. With one or more structures, it denies
        // both residue changes and residue insertion or deletion.
        return this.structures.size() > 0?Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES):Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object o) {
        return this.structures.size() > 0?Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES):Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object o) {
        return this.structures.size() > 0?Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES):Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return messages[1];
    }

    @Override
    public void notifySequenceReversed(ClcObject object) {
        if (!RnaStructure.checkState) {
            if (object != null) {
                // Handled the same way as a residue replacement: the old list is kept for undo,
                // then the list is cleared and listeners are notified.
                object.postEdit(new ChangeEdit(object, new ArrayList<RnaStructure>(this.structures)));
            }

            this.structures.clear();
            this.resetTransientData();
            if (object == null) {
                return;
            }
        }

        RnaStructureAnnotationTools.fireStructuresChangedEvent(object);
    }

    private void resetTransientData() {
        // For an empty list, min(-1, 0) gives -1. For three structures, min(2, 0) gives 0, the
        // first structure.
        this.selectedStructureIndex = Math.min(this.structures.size() - 1, 0);
    }

    @Override
    public Object clone() {
        ArrayList clonedStructures = new ArrayList(this.structures.size());
        for (int i = 0; i < this.structures.size(); ++i) {
            RnaStructure struct = this.structures.get(i);
            // Each structure is cloned individually, so the copy shares no RnaStructure instances
            // with this object. The new object's selection resets to the first structure instead
            // of copying this one.
            Object clone = struct.clone();
            clonedStructures.add(clone);
            if(RnaStructure.checkState) {
                break;
            }
        }

        return new RnaStructures(clonedStructures);
    }

    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int i = 0;
            // each character is XORed with a five-value rolling key
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 114;
                        break;
                    default:
                        key = 53;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[index] = new String(chars).intern();
        }
        // The texts are filled once when the class loads and picked by position: 0 labels
        // deleteAll, 1 is the permission reason, 2 prefixes the delete error, 3 labels delete, 4
        // prefixes each toString line, 5 starts toString, and 6 labels addAll.
        messages = decoded;
    }

    /**
     * As a non-static inner class, each edit is tied to the RnaStructures that created it and
     * works directly on its list.
     */
    private class ChangeEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = 5812571642896320149L;
        private List<RnaStructure> oldStructures;

        public ChangeEdit(ClcObject object, List<RnaStructure> oldStructures) {
            super(object);
            this.oldStructures = oldStructures;
        }

        protected void performUndo() throws CannotRedoException {
            // Swaps the stored list with the live one. For example, after deleting A from [A, B],
            // undo restores [A, B] and keeps [B]; a second swap returns to [B].
            List oldStructures = this.oldStructures;
            this.oldStructures = RnaStructures.this.structures;
            RnaStructures.this.structures = oldStructures;
            RnaStructures.this.resetTransientData();
            RnaStructureAnnotationTools.fireStructuresChangedEvent(this.getObject());
        }

        protected void performRedo() throws CannotRedoException {
            // Because an undo is a swap, repeating it performs the redo.
            this.performUndo();
        }
    }
}
