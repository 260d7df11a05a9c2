/*
 * Ties a BLAST result to the open reading frame region it was run on, storing the region alongside
 * the inherited output reference and no-hits flag. The shorter constructors cascade to the full
 * one. writeReplace creates an OrfBlastOutputValue, lets the parent chain fill the shared fields,
 * then adds the region, and restoreState reverses this. getClassKey returns a per-class key built
 * once in a static initializer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.autoannotation.OrfBlastOutputValue;

import java.io.ObjectStreamException;

public class OrfBlastOutput extends AbstractReferenceToBlastOutput {

    private static final long serialVersionUID = 9074735382318716753L;
    private Region orfRegion;

    public OrfBlastOutput(BlastOutput bo, Region orfRegion,
            String folder, String comment, boolean noHitsFound) {
        super(folder, bo, comment, noHitsFound);
        this.orfRegion = orfRegion;
    }

    /**
     * Passes an empty comment and noHitsFound true to the full constructor, whatever comment is
     * given.
     */
    public OrfBlastOutput(BlastOutput bo, Region orfRegion,
            String folder, String comment) {
        this(bo, orfRegion, folder, "", true);
    }

    /**
     * Delegates through the four-argument form, so the result also has an empty comment and
     * noHitsFound true.
     */
    public OrfBlastOutput(BlastOutput bo, Region orfRegion, String folder) {
        this(bo, orfRegion, folder, "");
    }

    public Region getOrfRegion() {
        return orfRegion;
    }

    public void setOrfRegion(Region param) {
        orfRegion = param;
    }

    @Deprecated
    public OrfBlastOutput() {
        // nothing needs to be done.
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    public void restoreState(Object aValue)
            throws ObjectStreamException {
        // Throws ClassCastException if any other value type is passed.
        OrfBlastOutputValue value = (OrfBlastOutputValue) aValue;
        super.restoreState(value);

        this.orfRegion = (Region) value.orfRegion;

    }

    public Object writeReplace()
            throws ObjectStreamException {
        OrfBlastOutputValue value = new OrfBlastOutputValue();
        super.writeReplace(value);

        value.orfRegion = this.orfRegion;

        return value;
    }

    private static final String classKey;
    // XOR-decodes the class key with a five-value repeating key
    static {
        // Characters are transformed in place and then wrapped as the interned class key.
        String s = new String("");
        char[] chars = s.toCharArray();
        int i = 0;
        boolean flag = false;
        while (!flag) {
            char c = chars[i];
            int random;

            // The key cycles over five values by index, so index 6 uses the value for 6 % 5 = 1,
            // which is 43.
            switch (i % 5) {
            case 0:
                random = 81;
                break;
            case 1:
                random = 43;
                break;
            case 2:
                random = 21;
                break;
            case 3:
                random = 89;
                break;
            default:
                random = 77;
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
