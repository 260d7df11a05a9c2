/*
 * Keeps one enabled flag per residue of a sequence, stored as the sequence's "disable" annotation.
 * It also acts as a permission controller that blocks inserting or deleting residues. When
 * residues are replaced anyway, notifyResiduesReplaced resizes the flag array to the new sequence
 * length and posts an undo edit that can swap the old array back. Persistence goes through
 * SequenceDisableAnnotationValue, whose fields receive the flag array and the provider name as
 * they are.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.misc;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.SequenceDisableAnnotationValue;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

public class SequenceDisableAnnotation implements NotifyResiduesReplacedPermissionController,
        Replaceable, CloneableAnnotation {

    /**
     * One flag per residue position; getAnnotation hands the annotation out only while this length
     * equals the sequence length.
     */
    private boolean[] isEnabled;
    private String infoProviderName;

    /**
     * Returns null unless the "disable" annotation has this type and matches the sequence length,
     * so a 10-flag annotation on a 12-residue sequence is ignored.
     */
    public static SequenceDisableAnnotation getAnnotation(BasicSequence s) {
        try {
            Object o = s.getAnnotation("disable");
            if (o instanceof SequenceDisableAnnotation) {
                SequenceDisableAnnotation a = (SequenceDisableAnnotation) o;
                if (a.isEnabled.length == s.getLength()) {
                    return a;
                }
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        return null;
    }

    /**
     * Rejects a flag array whose length differs from the sequence length, then stores the caller's
     * array directly, without copying it, under "disable".
     */
    public static void addAnnotation(BasicSequence s, boolean[] isEnabled, String infoProviderName) {
        try {
            if (s.getLength() != isEnabled.length) {
                throw new IllegalArgumentException("Length mismatch. Sequence length: " + s.getLength() + ", bit vector length: " + isEnabled.length);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }

        SequenceDisableAnnotation a = new SequenceDisableAnnotation(isEnabled, infoProviderName);
        s.addAnnotation("disable", a);
    }

    public SequenceDisableAnnotation() {
    }

    private SequenceDisableAnnotation(boolean[] isEnabled, String infoProviderName) {
        this.isEnabled = isEnabled;
        this.infoProviderName = infoProviderName;
    }

    /**
     * The clone receives the same flag array reference, not a copy.
     */
    public SequenceDisableAnnotation clone() {
        return new SequenceDisableAnnotation(isEnabled, infoProviderName);
    }

    public boolean isEnabled(int position) {
        return isEnabled[position];
    }

    public String getInfoProviderName() {
        return infoProviderName;
    }

    // Implementation of the permission interface

    public Permissions getDeniedPermissions(ClcObject o, Object permissionKey) {
        // Inserting and deleting residues is both denied and reported for notification, while the
        // warn and reserved permissions stay empty.
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getNotifyPermissions(ClcObject o, Object permissionKey) {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getWarnPermissions(ClcObject o, Object permissionKey) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject o, Object permissionKey) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Residues are marked as being outside 3D structure";
    }

    public void notifyResiduesReplaced(ClcObject o, byte[] newResidues, int startPosition, int endPosition) {
        // Example: with 10 flags, replacing [2,5) by 5 residues gives a growth of 2 and a 12-flag
        // array. Old flags 0–1 stay at 0–1, old flags 5–9 move to 7–11, and new slots 2–6 default
        // to false. A same-length replacement leaves the flags untouched.
        int growth = newResidues.length - (endPosition - startPosition);
        if (growth != 0) {
            boolean[] old = isEnabled;
            try {
                isEnabled = new boolean[old.length + growth];
                System.arraycopy(old, 0, isEnabled, 0, startPosition);
                System.arraycopy(old, endPosition, isEnabled, startPosition + newResidues.length, old.length - endPosition);
                // With no ClcObject, the array is still resized but no undo edit is recorded.
                if (o != null) {
                    o.postEdit(new DisableUndoableEdit(o, old));
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
    }

    // ***************************
    // Persistence stuff
    // ***************************

    public Object writeReplace() throws ObjectStreamException {
        // The value object gets the flag array itself rather than a copy.
        SequenceDisableAnnotationValue s = new SequenceDisableAnnotationValue();
        s.isEnabled = isEnabled;
        s.infoProviderName = infoProviderName;
        return s;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        SequenceDisableAnnotationValue v = (SequenceDisableAnnotationValue) o;
        isEnabled = v.isEnabled;
        infoProviderName = v.infoProviderName;
    }

    private class DisableUndoableEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = 5875552264847524805L;
        private boolean[] savedEnabled;

        public DisableUndoableEdit(ClcObject o, boolean[] savedEnabled) {
            super(o);
            this.savedEnabled = savedEnabled;
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            // Undo swaps the current and saved arrays, so redo reuses the same swap to reverse it.
            boolean[] swapper = savedEnabled;
            savedEnabled = isEnabled;
            isEnabled = swapper;
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            performUndo();
        }
    }
}
