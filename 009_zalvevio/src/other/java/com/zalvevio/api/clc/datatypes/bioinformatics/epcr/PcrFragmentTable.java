/*
 * Keeps a list of Fragment objects as a stored data object and gives read access to it. The list
 * passed to the constructor, or the one set by restoreState, is kept as it is. writeReplace hands
 * that same list to a new PcrFragmentTableValue along with the base object state.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.PcrFragmentTableValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

public class PcrFragmentTable extends AbstractClcObject implements Replaceable {

    private List<Fragment> fragments;

    public static boolean checkFlag;

    public PcrFragmentTable(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    private static final String classKeyString = decode("");

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public String getClassKey() {
        return classKeyString;
    }

    /**
     * The view blocks changes made through it but still shows later changes to the backing list.
     * It throws NullPointerException while fragments is null, as after the no-argument constructor
     * and before restoreState.
     */
    public List<Fragment> fragments() {
        return Collections.unmodifiableList(fragments);
    }


    public PcrFragmentTable() {
    }

    public void restoreState(Object state) throws ObjectStreamException {
        final PcrFragmentTableValue v = (PcrFragmentTableValue) state;
        super.restoreStateClcObject(v);
        this.fragments = v.fragments;
    }

    public Object writeReplace() throws ObjectStreamException {
        final PcrFragmentTableValue v = new PcrFragmentTableValue();
        super.writeReplaceClcObject(v);
        v.fragments = this.fragments;
        return v;
    }
}
