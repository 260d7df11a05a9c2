/*
 * Records where an atom came from in a Mol2 input: its index, atom name, Sybyl atom name and
 * source line, all final. Serialization copies the four fields into a Mol2SourceTypeValue, and
 * REPLACER rebuilds an instance from them, creating a new object for each value rather than
 * sharing one per key.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.Mol2SourceTypeValue;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public final class Mol2SourceType extends com.zalvevio.api.structure.base.datatypes.SourceType {
    /**
     * Arguments are stored unchecked; null names are kept and print as "null" in toString.
     */
    public Mol2SourceType(int index, String atomName, String sybylAtomName, int sourceLine) {
        this.index = index;
        this.atomName = atomName;
        this.sybylAtomName = sybylAtomName;
        this.sourceLine = sourceLine;
    }

    public int getIndex() {
        return index;
    }

    public String getAtomName() {
        return atomName;
    }

    public String getSybylAtomName() {
        return sybylAtomName;
    }

    /**
     * No temperature is stored, so every instance returns NaN.
     */
    public double getTemperature() {
        return Double.NaN;
    }

    public int getSourceLine() {
        return sourceLine;
    }


    public String toString() {
        return "Mol2SourceType{" + atomName + " SybylAtomType: " + sybylAtomName + " Id: " + index + " Line: " + sourceLine + "}";
    }

    /**
     * Adds nothing to the formatter for this source type.
     */
    public void addAdditionalProperties(PropertyFormatter formatter) {

    }

    public String getDisplaySourceType() {
        return "Mol2";
    }

    public String getDisplayString() {
        // Shows only the atom name, without the Sybyl name, index or line.
        return atomName;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        // Instances are recreated through REPLACER, never restored in place.
        assert false;
    }

    /**
     * All four fields are saved, so REPLACER can rebuild an instance with the same values.
     */
    public Object writeReplace() throws ObjectStreamException {
        Mol2SourceTypeValue lfsrv = new Mol2SourceTypeValue();
        lfsrv.atomName = atomName;
        lfsrv.sybylAtomName = sybylAtomName;
        lfsrv.index = index;
        lfsrv.sourceLine = sourceLine;
        return lfsrv;
    }

    private final int index;

    private final String atomName;
    private final String sybylAtomName;
    private final int sourceLine;

    public static final Replacer<?> REPLACER = new Replacer<Mol2SourceTypeValue>() {
        public Class<Mol2SourceTypeValue> getValueClass() {
            return Mol2SourceTypeValue.class;
        }

        public Class<? extends Replaceable> getReplaceableClass() {
            return Mol2SourceType.class;
        }

        public Replaceable getReplacementFor(Mol2SourceTypeValue value) {
            // The arguments follow the constructor order index, atomName, sybylAtomName,
            // sourceLine; both names are Strings, so swapping them would still compile.
            return new Mol2SourceType(value.index, value.atomName, value.sybylAtomName, value.sourceLine);
        }

        public int getTypeVersion() {
            return 0;
        }
    };


    private static final long serialVersionUID = 1;
}
