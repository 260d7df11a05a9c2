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

/**
 Marks each residue of a sequence as enabled or disabled, e.g. residues that are outside a 3D structure.
 Inserting and deleting residues is denied while the annotation is present.
*/

public class SequenceDisableAnnotation implements NotifyResiduesReplacedPermissionController, Replaceable, CloneableAnnotation {
    /** Read by branches of NameIndexPair; nothing sets it, so it stays 0. */
    public static int flowMode;
    private boolean[] isEnabled;
    private String infoProviderName;

    private static final String DISABLE_KEY = "disable";
    
    /**
     Gets the disable annotation for the specified sequence - if there is any.
     
     @param s sequence that may contain SequenceDisableAnnotation
     @return SequenceDisableAnnotation of sequence <code>null</code> if there are none.
     */
    public static SequenceDisableAnnotation getAnnotation(BasicSequence s) {
        final Object object = s.getAnnotation(DISABLE_KEY);
        if (object instanceof SequenceDisableAnnotation) {
            SequenceDisableAnnotation sda = (SequenceDisableAnnotation)object;
            // An annotation whose flag count no longer matches the sequence length is treated as
            // absent.
            if (sda.isEnabled.length == s.getLength()) {
                return sda;
            }
        }
        return null;
    }
    
    /**
     Adds a SequenceDisableAnnotation to the sequence.
     
     @param s sequence to add annotation to
     @param isEnabled bit vector indicating if each of the residues is enabled.
     @param infoProviderName the name to display describing the reason why residues are marked out
     @throws IllegalArgumentException if the length of <code>isEnabled</code> does not match the length of <code>s</code>.
     */
    public static void addAnnotation(BasicSequence s, boolean[] isEnabled, String infoProviderName) {
        if (s.getLength() != isEnabled.length) {
            throw new IllegalArgumentException("Length mismatch. Sequence length: " + s.getLength() + ", bit vector length: " + isEnabled.length);
        }
        // The array is kept by reference, so later changes by the caller show through.
        s.addAnnotation(DISABLE_KEY, new SequenceDisableAnnotation(isEnabled, infoProviderName));
    }
    

        
    public SequenceDisableAnnotation() {
    }

    private SequenceDisableAnnotation(boolean[] isEnabled, String infoProviderName) {
        this.isEnabled = isEnabled;
        this.infoProviderName = infoProviderName;
    }

    @Override
    public SequenceDisableAnnotation clone() {
        // Shares the flag array. The shown code never writes into it, only swaps in a new array,
        // so the two copies do not see each other's edits.
        return new SequenceDisableAnnotation(isEnabled, infoProviderName);        
    }
    
    public boolean isEnabled(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside the sequence.
        return isEnabled[position];
    }
    
    public String getInfoProviderName() {
        return infoProviderName;
    }
    
    /**
     * Denied and notify permissions are the same set.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Residues are marked as being outside 3D structure";
    }

    @Override
    public void notifyResiduesReplaced(final ClcObject object, byte[] symbols, int start, int end) {
        // diff is the change in sequence length. Same-length replacements keep all flags,
        // including those of the replaced residues.
        final int diff = symbols.length - (end-start);
        if (diff == 0) {
            return;    
        }
        boolean[] oldIsEnabled = isEnabled;
        isEnabled = new boolean[oldIsEnabled.length + diff];
        // Flags before start and after end keep their residues. The new entries default to false,
        // so replaced residues become disabled. E.g. length 10, start 2, end 4, five symbols: diff
        // 3, length 13, flags 2-6 false, old 4-9 move to 7-12.
        System.arraycopy(oldIsEnabled, 0, isEnabled, 0, start);
        System.arraycopy(oldIsEnabled, end, isEnabled, start + symbols.length, oldIsEnabled.length - end);
        // Without an owning object the change still applies but posts no undo edit.
        if (object != null) {
            object.postEdit(new ChangeEdit(object, oldIsEnabled));
        }
    }


    /**
     * Undo and redo both swap the current and stored arrays, so each call reverses the previous
     * one.
     */
    private class ChangeEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = 5875552264847524805L;

        private boolean[] oldIsEnabled;

        public ChangeEdit(final ClcObject object, final boolean[] oldIsEnabled) {
            super(object); 
            this.oldIsEnabled = oldIsEnabled;
        }

        protected void performUndo() throws CannotRedoException {
            boolean[] tmp = oldIsEnabled;
            oldIsEnabled = SequenceDisableAnnotation.this.isEnabled;
            SequenceDisableAnnotation.this.isEnabled = tmp;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Replaceable
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SequenceDisableAnnotationValue value = new SequenceDisableAnnotationValue();
        value.isEnabled = this.isEnabled;
        value.infoProviderName = this.infoProviderName;
        return value;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        SequenceDisableAnnotationValue value = (SequenceDisableAnnotationValue)object;
        this.isEnabled = value.isEnabled;
        this.infoProviderName = value.infoProviderName;
    }
}
