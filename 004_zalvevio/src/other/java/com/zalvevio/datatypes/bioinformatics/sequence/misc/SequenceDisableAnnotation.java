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
 * Marks the residues of a sequence as enabled or disabled
 */
public class SequenceDisableAnnotation implements NotifyResiduesReplacedPermissionController, Replaceable, CloneableAnnotation
{
    /**
     * One flag per residue. getAnnotation ignores the annotation whenever this length differs from
     * the sequence length.
     */
    private boolean[] isEnabled;
    private String infoProviderName;

    /**
     * Returns the annotation bound to the passed sequence, or null if none is set
     * or its length does not match the sequence.
     *
     * @param  sequence  The sequence to look for the annotation on
     * @return  An annotation object, or null
     */
    public static SequenceDisableAnnotation getAnnotation(final BasicSequence sequence)
    {
        Object annotation = sequence.getAnnotation("disable");
        if (annotation instanceof SequenceDisableAnnotation)
        {
            SequenceDisableAnnotation sda = (SequenceDisableAnnotation) annotation;
            try
            {
                // An annotation whose length no longer matches the sequence counts as absent.
                if (sda.isEnabled.length == sequence.getLength())
                {
                    return sda;
                }
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
        return null;
    }

    /**
     * Attaches an annotation bound to the passed sequence.
     *
     * @param  sequence  The sequence
     * @param  isEnabled  Which positions are enabled
     * @param  infoProviderName  Name of the provider of the enablement information
     */
    public static void addAnnotation(final BasicSequence sequence, final boolean[] isEnabled, final String infoProviderName)
    {
        try
        {
            if (sequence.getLength() != isEnabled.length)
            {
                throw new IllegalArgumentException("Length mismatch. Sequence length: " + sequence.getLength() + ", bit vector length: " + isEnabled.length);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        // The array is kept by reference, not copied, so later changes by the caller show through.
        sequence.addAnnotation("disable", new SequenceDisableAnnotation(isEnabled, infoProviderName));
    }

    private SequenceDisableAnnotation(final boolean[] isEnabled, final String infoProviderName)
    {
        this.isEnabled = isEnabled;
        this.infoProviderName = infoProviderName;
    }

    @Override
    public SequenceDisableAnnotation clone()
    {
        // The clone shares the same flag array. Resizing swaps in a new array and does not change
        // the shared one.
        return new SequenceDisableAnnotation(isEnabled, infoProviderName);
    }

    /**
     * Returns whether a position is enabled
     *
     * @param  position  The position to check
     * @return  Whether a position is enabled
     */
    public boolean isEnabled(final int position)
    {
        // A position outside 0 to length - 1 throws ArrayIndexOutOfBoundsException.
        return isEnabled[position];
    }

    /**
     * Returns the name of the info provider that provided the info about enabled/disabled positions
     */
    public String getInfoProviderName()
    {
        return infoProviderName;
    }

    /**
     * Prevents inserting and deleting residues
     *
     * @param  object  The object
     * @param  hint  Additional hints
     * @return  Insert/Delete residue permissions
     */
    public Permissions getDeniedPermissions(final ClcObject object, final Object hint)
    {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    /**
     * Notification covers the same insert/delete permission that is denied.
     */
    public Permissions getNotifyPermissions(final ClcObject object, final Object hint)
    {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    /**
     * Does not give permission warnings
     *
     * @param  object  The object
     * @param  hint  Additional hints
     * @return  No permissions
     */
    public Permissions getWarnPermissions(final ClcObject object, final Object hint)
    {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Does not reserve any permissions
     *
     * @param  object  The object
     * @param  hint  Additional hints
     * @return  No permissions
     */
    public Permissions getReservedPermissions(final ClcObject object, final Object hint)
    {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns a hint to the user why residue insertion and deletion is forbidden
     */
    public String getReason()
    {
        return "Residues are marked as being outside 3D structure";
    }

    /**
     * Resizes the enablement information when replacing residues changes the sequence length
     *
     * @param  object  The sequence
     * @param  src  What was inserted
     * @param  firstResidue  First residue in the sequence that was replaced
     * @param  lastResiduePlusOne  First residue in the sequence that was not replaced
     */
    @Override
    public void notifyResiduesReplaced(final ClcObject object, final byte[] src, final int firstResidue, final int lastResiduePlusOne)
    {
        // Change in length: inserted residues minus replaced residues. A same-length replacement
        // keeps all flags as they are.
        int epsilonLength = src.length - (lastResiduePlusOne - firstResidue);
        if (epsilonLength != 0)
        {
            boolean[] oldIsEnabled = isEnabled;
            try
            {
                // Replacing [2,4) of 10 with 5 residues gives length 13. Flags 0 to 1 and old 4 to
                // 9 (now 7 to 12) are kept; the new positions 2 to 6 start as false, meaning
                // disabled.
                isEnabled = new boolean[oldIsEnabled.length + epsilonLength];
                System.arraycopy(oldIsEnabled, 0, isEnabled, 0, firstResidue);
                System.arraycopy(oldIsEnabled, lastResiduePlusOne, isEnabled, firstResidue + src.length, oldIsEnabled.length - lastResiduePlusOne);
                if (object != null)
                {
                    // The old array is kept whole so undo can swap it back. Without an object, no
                    // undo step is recorded.
                    object.postEdit(new EnabledStateEdit(object, oldIsEnabled));
                }
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
    }

    private class EnabledStateEdit extends ClcUndoableEdit
    {
        private static final long serialVersionUID = 5875552264847524805L;
        private boolean[] savedEnabled;

        public EnabledStateEdit(final ClcObject object, final boolean[] isEnabled)
        {
            super(object);
            savedEnabled = isEnabled;
        }

        /**
         * Undo and redo both swap the saved array with the current one, so repeating them
         * alternates between the two states.
         */
        protected void performUndo() throws CannotRedoException
        {
            boolean[] tmp = savedEnabled;
            savedEnabled = isEnabled;
            isEnabled = tmp;
        }

        protected void performRedo() throws CannotRedoException
        {
            performUndo();
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        SequenceDisableAnnotationValue value = new SequenceDisableAnnotationValue();
        // The array is stored by reference, and restoreState takes it over the same way.
        value.isEnabled = isEnabled;
        value.infoProviderName = infoProviderName;
        return value;
    }

    /**
     * Used when restoring from SequenceDisableAnnotationValue; restoreState supplies the fields.
     */
    public SequenceDisableAnnotation()
    {
    }

    @Override
    public void restoreState(final Object source) throws ObjectStreamException
    {
        SequenceDisableAnnotationValue value = (SequenceDisableAnnotationValue) source;
        isEnabled = value.isEnabled;
        infoProviderName = value.infoProviderName;
    }
}
