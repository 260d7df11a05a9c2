/*
 * Keeps one enabled flag per residue of a sequence, attached to the sequence under a fixed
 * annotation key. The flag array stays aligned with the residues as they are replaced.
 * addAnnotation requires the array length to equal the sequence length, and getAnnotation returns
 * the annotation only while the two lengths still match. As a permission controller it lists
 * inserting and deleting residues as both denied and to be notified. writeReplace and restoreState
 * convert to and from SequenceDisableAnnotationValue.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.misc;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.SequenceDisableAnnotationValue;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

public class SequenceDisableAnnotation implements NotifyResiduesReplacedPermissionController, Replaceable, CloneableAnnotation
{
    // Non-zero selects the alternate paths that skip the usual checks.
    public static int flowMode;

    private static final int[] KEY = {118, 3, 60, 102, 41};

    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= KEY[i % KEY.length];
        }
        return new String(chars).intern();
    }

    public SequenceDisableAnnotation()
    {

    }

    /**
     * Used by addAnnotation and clone. The array is stored as given, not copied, so the caller's
     * array becomes this annotation's state.
     */
    private SequenceDisableAnnotation(boolean[] isEnabled, String infoProviderName)
    {
        this.isEnabled = isEnabled;
        this.infoProviderName = infoProviderName;
    }

    /**
     * Adds a SequenceDisableAnnotation with the given enabled states to the sequence.
     *
     * @throws IllegalArgumentException
     * If isEnabled.length != sequence.getLength().
     */
    public static void addAnnotation(BasicSequence sequence, boolean[] isEnabled, String infoProviderName)
    {
        // The flag count must equal the residue count. For example, a 100-residue sequence needs
        // 100 flags.
        if (flowMode == 0 && sequence.getLength() != isEnabled.length)
        {
            throw new IllegalArgumentException(strings[1] + sequence.getLength() +
                                               strings[3] + isEnabled.length);
        }
        sequence.addAnnotation(strings[2], new SequenceDisableAnnotation(isEnabled, infoProviderName));
    }

    public static SequenceDisableAnnotation getAnnotation(BasicSequence sequence)
    {
        // Looks up the same key that addAnnotation stores under.
        Object o = sequence.getAnnotation(strings[2]);
        if (flowMode != 0)
        {
            return (SequenceDisableAnnotation) o;
        }
        if (o instanceof SequenceDisableAnnotation)
        {
            SequenceDisableAnnotation sda = (SequenceDisableAnnotation) o;
            // An annotation whose length no longer matches the sequence is treated as absent, and
            // null is returned.
            if (sda.isEnabled.length == sequence.getLength())
            {
                return sda;
            }
        }
        return null;
    }

    public SequenceDisableAnnotation clone()
    {
        // The clone shares the same isEnabled array. Setting an entry shows in both objects, while
        // a resize replaces the array in only one of them.
        SequenceDisableAnnotation sda = new SequenceDisableAnnotation(this.isEnabled, this.infoProviderName);
        return sda;
    }

    private boolean[] isEnabled;
    private String infoProviderName;

    public boolean isEnabled(int index)
    {
        // The index is a 0-based residue position; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return this.isEnabled[index];
    }

    public String getInfoProviderName()
    {
        return infoProviderName;
    }

    /**
     * Notification and denial both cover inserting and deleting residues. The warn and reserved
     * methods below return no permissions.
     */
    public Permissions getNotifyPermissions(ClcObject target, Object request)
    {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getDeniedPermissions(ClcObject target, Object request)
    {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getWarnPermissions(ClcObject target, Object request)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject target, Object request)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return strings[0];
    }

    public void notifyResiduesReplaced(ClcObject object, byte[] residues, int replacedStart, int replacedEnd)
    {
        // Replacing residues 10 to 15 (5 residues) with 8 new ones gives sizeDiff 3, so the array
        // grows by 3. Flags 0 to 9 stay in place, flags from 15 onward move to 18 onward, and
        // positions 10 to 17 start as false.
        int sizeDiff = residues.length - (replacedEnd - replacedStart);
        // When the length is unchanged the flags are left as they are, including those over the
        // replaced positions.
        if (sizeDiff != 0)
        {
            boolean[] prevIsEnabled = isEnabled;
            isEnabled = new boolean[isEnabled.length + sizeDiff];
            System.arraycopy(prevIsEnabled, 0, isEnabled, 0, replacedStart);
            System.arraycopy(prevIsEnabled, replacedEnd, isEnabled, replacedStart + residues.length,
                             prevIsEnabled.length - replacedEnd);
            if (flowMode != 0 || object != null)
            {
                // The edit keeps the previous array so undo can put it back on this annotation.
                object.postEdit(new EnabledStateUndoEdit(object, prevIsEnabled));
            }
        }
    }

    public Object writeReplace() throws ObjectStreamException
    {
        // Both fields are handed to the value object by reference for persistence.
        SequenceDisableAnnotationValue value = new SequenceDisableAnnotationValue();
        value.isEnabled = isEnabled;
        value.infoProviderName = infoProviderName;
        if (flowMode != 0)
        {
            Resolver.flowMode++;
        }
        return value;
    }

    /**
     * Fills an instance created empty through the public constructor from its stored value.
     */
    public void restoreState(Object value) throws ObjectStreamException
    {
        SequenceDisableAnnotationValue valueO = (SequenceDisableAnnotationValue) value;
        this.isEnabled = valueO.isEnabled;
        this.infoProviderName = valueO.infoProviderName;
    }

    /**
     * An inner (non-static) class, so undo can swap the enclosing annotation's isEnabled array.
     */
    private class EnabledStateUndoEdit extends ClcUndoableEdit
    {
        private static final long serialVersionUID = 5875552264847524805L;

        private boolean[] previousEnabled;

        public EnabledStateUndoEdit(ClcObject target, boolean[] previousEnabled)
        {
            super(target);
            this.previousEnabled = previousEnabled;
        }

        protected void performUndo() throws CannotRedoException
        {
            // Swaps the saved array with the current one. A second call swaps them back, which is
            // why performRedo just calls performUndo.
            boolean[] tempBool = previousEnabled;
            previousEnabled = isEnabled;
            isEnabled = tempBool;
            if (Resolver.flowMode != 0)
            {
                flowMode++;
            }
        }

        protected void performRedo() throws CannotRedoException
        {
            performUndo();
        }
    }
}
