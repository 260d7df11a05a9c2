/*
 * Holds the data of one atom read from a PDB record: atom name, index, source line, temperature
 * factor and occupancy. The SourceType accessors and a property formatter expose these values.
 * Serialization goes through a value object. writeReplace copies the fields into a
 * PdbSourceTypeValue, and the static REPLACER builds a fresh instance from such a value, so
 * restoreState is not expected to run.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.PdbSourceTypeValue;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

/**
 * Contains atom information from a PDB file source.
 * Immutable.
 * 
 */
public final class PdbSourceType extends SourceType {
    private static final long serialVersionUID = 1L;
    private final int pdbIndex;
    private final String pdbAtomName;
    private final int pdbSourceLine;
    private double temperatureFactor;
    private final double occupancy;

    public PdbSourceType(String name, int id, int lineno, double tempFactor, double occupancy) {
        this.pdbIndex = id;
        // The name is interned, so equal atom names read from many records share one String
        // instance.
        this.pdbAtomName = name.intern();
        this.pdbSourceLine = lineno;
        this.temperatureFactor = tempFactor;
        this.occupancy = occupancy;
    }

    public int getPdbIndex() {
        return pdbIndex;
    }

    @Override
    public String getAtomName() {
        return pdbAtomName;
    }

    public int pdbSourceLine() {
        return pdbSourceLine;
    }

    @Override
    public String toString() {
        return "PDBSourceType{" + pdbAtomName + " ID: " + pdbIndex + " Line: " + pdbSourceLine
                + " TemperatureFactor: " + temperatureFactor + " Occupancy: " + occupancy + "}";
    }

    @Override
    public void addAdditionalProperties(PropertyFormatter formatter) {
        // Only temperature and occupancy are added here, under fixed labels; the atom name appears
        // through getDisplayString instead.
        formatter.add("Temperature", getTemperature());
        formatter.add("Occupancy", getOccupancy());
    }

    @Override
    public String getDisplaySourceType() {
        return "PDB";
    }

    @Override
    public String getDisplayString() {
        return pdbAtomName;
    }

    /**
     * The assertion fails only when assertions are enabled; otherwise the call returns with no
     * effect, since REPLACER builds the object instead.
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Instances are restored through REPLACER
        assert false;
    }
    
    @Override
    public double getTemperature() {
        return temperatureFactor;
    }
    
    @Override
    public double getOccupancy() {
        return occupancy;
    }

    /** A replacer that writes serialized instances of PDBSourceType as instances of PDBSourceTypeValue */
    public static final Replacer<?> REPLACER = new Replacer<PdbSourceTypeValue>() {

        public Class<PdbSourceTypeValue> getValueClass() {
            return PdbSourceTypeValue.class;
        }

        public Class<? extends Replaceable> getReplaceableClass() {
            return PdbSourceType.class;
        }

        public Replaceable getReplacementFor(PdbSourceTypeValue data) {
            // The value's fields are passed back in constructor order: name, index, source line,
            // temperature factor, occupancy.
            return new PdbSourceType(data.pdbAtomName, data.pdbIndex, data.pdbSourceLine, data.temperatureFactor, data.occupancy);
        }

        public int getTypeVersion() {
            return 0;
        }
    };

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Every instance field is copied, so getReplacementFor can rebuild an instance with the
        // same values.
        PdbSourceTypeValue data = new PdbSourceTypeValue();
        data.pdbAtomName = this.pdbAtomName;
        data.pdbIndex = this.pdbIndex;
        data.pdbSourceLine = this.pdbSourceLine;
        data.temperatureFactor = this.temperatureFactor;
        data.occupancy = this.occupancy;
        
        return data; 
    }
}
