package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;

/**
 * Describes the characteristics of an atom in a structure. It can be used to retrieve information
 * about experimentally observable properties, such as the temperature factor of atoms in
 * a structure constructed from an X-ray crystallographic experiment.
 */
public abstract class SourceType implements Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Returns a string describing this piece of source data.
     */
    public abstract String getDisplayString();

    /**
     * Returns the String containing what is denoted the atom name in the PDB file.
     *
     * @return The PDB atom name String.
     */
    public abstract String getAtomName();

    public abstract double getTemperature();

    public double getOccupancy() {
        // NaN means no occupancy is available. Test it with Double.isNaN, because NaN is never
        // equal to itself.
        return Double.NaN;
    }

    /**
     * By default no extra properties are added; subclasses add their own here.
     */
    public void addAdditionalProperties(final PropertyFormatter f) {
        // NOP
    }

    /**
     * Get a display string indicating the source data.
     *
     * @return Description of source type.
     */
    public abstract String getDisplaySourceType();

}
