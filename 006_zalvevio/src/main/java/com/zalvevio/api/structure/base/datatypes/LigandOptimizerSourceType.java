/*
 * Marks atoms whose type came from the ligand optimizer and keeps a single shared instance for
 * each atom name. create hands out those instances from a synchronized static map. The REPLACER
 * rebuilds deserialized values through create, so they resolve to the shared instance again.
 * writeReplace stores only the atom name.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.LigandOptimizerSourceTypeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

/**
 * Source type for Ligand optimizer
 */
public final class LigandOptimizerSourceType extends SourceType {

    /**
     * Only create, under the class lock, touches this map, and it only ever adds entries.
     */
    private static Map<String, LigandOptimizerSourceType> reusableSourceTypes = new HashMap<>();

    public static final Replacer<?> REPLACER = new Replacer<LigandOptimizerSourceTypeValue>() {
        @Override
        public Class<LigandOptimizerSourceTypeValue> getValueClass() {
            return LigandOptimizerSourceTypeValue.class;
        }

        @Override
        public Class<? extends Replaceable> getReplaceableClass() {
            return LigandOptimizerSourceType.class;
        }

        @Override
        public Replaceable getReplacementFor(LigandOptimizerSourceTypeValue v) {
            // Going through create means a deserialized value returns the already-shared instance
            // for its name whenever one exists.
            return LigandOptimizerSourceType.create(v.atomName);
        }

        @Override
        public int getTypeVersion() {
            return 0;
        }
    };

    private static final long serialVersionUID = 1L;
    private final String atomName;

    /**
     * Calling create twice with the same name returns the same object both times; a null name is
     * also stored, since HashMap allows null keys.
     */
    public static synchronized LigandOptimizerSourceType create(String atomName) {
        if (reusableSourceTypes.containsKey(atomName)) {
            return reusableSourceTypes.get(atomName);
        } else {
            LigandOptimizerSourceType lost = new LigandOptimizerSourceType(atomName);
            reusableSourceTypes.put(atomName, lost);
            return lost;
        }
    }

    private LigandOptimizerSourceType(String atomName) {
        this.atomName = atomName;
    }

    @Override
    public String getAtomName() {
        return atomName;
    }

    @Override
    public String toString() {
        return "LigandOptimizerSourceType{" + atomName + '}';
    }

    @Override
    public String getDisplaySourceType() {
        return "Ligand Optimizer";
    }

    @Override
    public String getDisplayString() {
        return atomName;
    }

    @Override
    public double getTemperature() {
        return Double.NaN;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Restoring happens through REPLACER, so when assertions are enabled, calling this method
        // fails.
        assert(false);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LigandOptimizerSourceTypeValue v = new LigandOptimizerSourceTypeValue();
        v.atomName = atomName;
        return v;
    }
}
