/*
 * Ties a BLAST result to a subsequence of the query, recording an integer offset alongside the
 * inherited output reference and no-hits flag. The shorter constructors cascade to the
 * five-argument form. Serialization goes through SubSeqBlastOutputValue: the parent chain fills
 * the shared fields before the offset is added, and restoreState reads them back in the same
 * order. getClassKey returns a per-class key computed once in a static initializer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.SubSeqBlastOutputValue;

import java.io.ObjectStreamException;

public class SubSeqBlastOutput extends AbstractReferenceToBlastOutput {

    private static final long serialVersionUID = 2878130804827107397L;
    private int offset;

    public SubSeqBlastOutput(BlastOutput bo, int offset,
            String folder, String comment, boolean noHitsFound) {
        super(folder, bo, comment, noHitsFound);
        this.offset = offset;
    }

    /**
     * Passes an empty comment and noHitsFound true to the full constructor, whatever comment is
     * given.
     */
    public SubSeqBlastOutput(BlastOutput bo, int offset,
            String folder, String comment) {
        this(bo, offset, folder, "", true);
    }

    /**
     * Reaches the full constructor through the four-argument form, so the comment is empty and
     * noHitsFound is true.
     */
    public SubSeqBlastOutput(BlastOutput bo, int offset,
                             String folder) {
        this(bo, offset, folder, "");
    }

    @Override
    public BlastOutput getBo()
            throws PersistenceException {
        // Performs the same cast as the parent's getBo, fetching the object again on each call.
        return (BlastOutput) super.getRefObject();
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * No range check is made, so any int, including a negative one, is stored.
     */
    public void setOffset(int param) {
        offset = param;
    }

    @Deprecated
    public SubSeqBlastOutput() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(Object aValue)
            throws ObjectStreamException {

        SubSeqBlastOutputValue value = (SubSeqBlastOutputValue) aValue;
        // Parent fields are restored first, and the offset is read after them.
        super.restoreState(value);

        this.offset = value.offset;

    }

    @Deprecated
    public Object writeReplace()
            throws ObjectStreamException {
        SubSeqBlastOutputValue value = new SubSeqBlastOutputValue();
        super.writeReplace(value);

        value.offset = this.offset;

        return value;
    }

    private static final String classKey;
    // XOR-decodes the class key with a five-value repeating key
    static {
        String s = new String("");
        // Characters are transformed in place and then wrapped as the interned class key.
        char[] chars = s.toCharArray();
        int i = 0;
        boolean flag = false;
        while (!flag) {
            char c = chars[i];
            int random;

            // The key repeats every five characters, so index 8 uses the value for 8 % 5 = 3,
            // which is 51.
            switch (i % 5) {
            case 0:
                random = 122;
                break;
            case 1:
                random = 6;
                break;
            case 2:
                random = 111;
                break;
            case 3:
                random = 51;
                break;
            default:
                random = 108;
                break;
            }
            chars[i] = (char) (c ^ random);

            i++;
            if (chars.length <= i)
                flag = true;
        }
        s = (new String(chars)).intern();
        classKey = s;
    }
}
