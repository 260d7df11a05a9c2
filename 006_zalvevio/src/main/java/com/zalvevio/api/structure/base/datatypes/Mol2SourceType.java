/*
 * Holds, without change after construction, the Mol2 data behind an atom: its index, atom name,
 * Sybyl atom type name and source line. writeReplace copies all four fields into a
 * Mol2SourceTypeValue. The REPLACER builds a new Mol2SourceType from such a value, so every
 * deserialized value gives a separate instance. The display strings report "Mol2" and the atom
 * name, and the temperature is NaN.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.Mol2SourceTypeValue;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

/**
 * Information about the original type of an atom for Mol2 file formats.
 */
public final class Mol2SourceType extends SourceType {

    public final static Replacer<?> REPLACER = new Replacer<Mol2SourceTypeValue>() {
        @Override
        public Class<Mol2SourceTypeValue> getValueClass() {
            return Mol2SourceTypeValue.class;
        }

        @Override
        public Class<? extends Replaceable> getReplaceableClass() {
            return Mol2SourceType.class;
        }

        @Override
        public Replaceable getReplacementFor(Mol2SourceTypeValue v) {
            // The value's fields are passed to the constructor in its order: index, atom name,
            // Sybyl name, then line.
            return new Mol2SourceType(v.index, v.atomName, v.sybylAtomName, v.sourceLine);
        }

        @Override
        public int getTypeVersion() {
            return 0;
        }
    };

    private static final long serialVersionUID = 1L;

    private final int index;
    private final String atomName;
    private final String sybylAtomName;
    private final int sourceLine;

    public Mol2SourceType(int index, String atomName, String sybylAtomName, int sourceLine) {

        this.index = index;
        this.atomName = atomName;
        this.sybylAtomName = sybylAtomName;
        this.sourceLine = sourceLine;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getAtomName() {
        return atomName;
    }

    public String getSybylAtomName() {
        return sybylAtomName;
    }

    @Override
    public double getTemperature() {
        return Double.NaN;
    }

    public int getSourceLine() {
        return sourceLine;
    }

    @Override
    public String toString() {
        return "Mol2SourceType{" + atomName + " SybylAtomType: " + sybylAtomName + " Id: " + index + " Line: " + sourceLine + '}';
    }

    @Override
    public void addAdditionalProperties(PropertyFormatter pf) {
    }

    @Override
    public String getDisplaySourceType() {
        return "Mol2";
    }

    @Override
    public String getDisplayString() {
        return atomName;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Restoring happens through REPLACER, so when assertions are enabled, calling this method
        // fails.
        assert(false);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        Mol2SourceTypeValue v = new Mol2SourceTypeValue();
        v.atomName = atomName;
        v.sybylAtomName = sybylAtomName;
        v.index = index;
        v.sourceLine = sourceLine;
        return v;
    }
}
