/*
 * Describes an atom's source as a ligand optimizer, identified only by an atom name. Instances are
 * shared per name through a static map, and create, synchronized on the class, returns the same
 * object for a repeated name. Serialization stores just the name in a
 * LigandOptimizerSourceTypeValue, and REPLACER maps such a value back through create to the shared
 * instance.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.LigandOptimizerSourceTypeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

public final class LigandOptimizerSourceType extends com.zalvevio.api.structure.base.datatypes.SourceType {
    /**
     * Lookup and insert happen under one class lock, so two threads asking for a new name get a
     * single instance; a null name is accepted too, as HashMap allows a null key.
     */
    public static synchronized LigandOptimizerSourceType create(String atomName) {
        if (reusableSourceTypes.containsKey(atomName)) {
            return reusableSourceTypes.get(atomName);
        }
        LigandOptimizerSourceType result = new LigandOptimizerSourceType(atomName);
        reusableSourceTypes.put(atomName, result);
        return result;
    }

    private LigandOptimizerSourceType(String atomName) {
        this.atomName = atomName;
    }

    public String getAtomName() {
        return atomName;
    }

    public String toString() {
        return "LigandOptimizerSourceType{" + atomName + "}";
    }

    public String getDisplaySourceType() {
        return "Ligand Optimizer";
    }

    public String getDisplayString() {
        return atomName;
    }

    public double getTemperature() {
        // No temperature is stored, so every instance returns NaN.
        return Double.NaN;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        // Instances are recreated through REPLACER, never restored in place.
        assert false;
    }

    public Object writeReplace() throws ObjectStreamException {
        LigandOptimizerSourceTypeValue lfsrv = new LigandOptimizerSourceTypeValue();
        lfsrv.atomName = atomName;
        return lfsrv;
    }

    /**
     * Nothing in this class removes entries, so each distinct name stays mapped for the life of
     * the class.
     */
    private static Map<String, LigandOptimizerSourceType> reusableSourceTypes
            = new HashMap<String, LigandOptimizerSourceType>();

    private final String atomName;

    public static final Replacer<?> REPLACER = new Replacer<LigandOptimizerSourceTypeValue>() {
        public Class<LigandOptimizerSourceTypeValue> getValueClass() {
            return LigandOptimizerSourceTypeValue.class;
        }

        public Class<? extends Replaceable> getReplaceableClass() {
            return LigandOptimizerSourceType.class;
        }

        public Replaceable getReplacementFor(LigandOptimizerSourceTypeValue value) {
            // Going through create makes deserialized values share the instance already held for
            // that name.
            return LigandOptimizerSourceType.create(value.atomName);
        }

        public int getTypeVersion() {
            return 0;
        }
    };

    private static final long serialVersionUID = 1;
}
