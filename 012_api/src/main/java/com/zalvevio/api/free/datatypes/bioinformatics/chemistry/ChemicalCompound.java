package com.zalvevio.api.free.datatypes.bioinformatics.chemistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A representation of a chemical compound, i.e. a collection of atoms having a specific
 * atom composition, for example, CO<sub>2</sub>.
 * <p>
 * Objects of this class require a list of atoms present in the compound.
 * In addition, the number of each atoms must be specified.
 */
public final class ChemicalCompound {
    
    private final String name;
    private final List<Atom> atoms;
    private final List<Integer> counts;
    
    /**
     * Constructor using empty list of atoms and counts.
     * @param name the chemical name
     */
    public ChemicalCompound(final String name) {
        this.name = name;
        atoms = new ArrayList<>();
        counts = new ArrayList<>();
    }
    
    /**
     * Constructor. 
     * <p>
     * The atom composition is specified using abbreviations, e.g. H 2 O 1 for water. 
     * A space must be used to separate symbols and integers.
     * @param name the chemical name
     * @param composition the atom composition
     */
    public ChemicalCompound(final String name, final String composition) {
        this(name);
        // Tokens alternate between symbol and optional count. "H 2 O" gives H with 2 and O with
        // the default 1.
        String[] tokens = composition.split("\\s");
        for (int i=0; i<tokens.length;) {
            // Symbols are looked up exactly as written, so an unknown or lower-case symbol throws
            // IllegalArgumentException here.
            Atom a = PeriodicTable.getElement(tokens[i]);
            atoms.add(a);
            ++i;
            int count = 1;
            // A number is only taken as a count right after a symbol. A digit string too large for
            // an int fails to parse and is reported as an invalid composition.
            if (i<tokens.length && tokens[i].matches("\\d+")) {
                try {
                    count = Integer.parseInt(tokens[i]);
                    ++i;
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid composition "+composition);
                }
            }
            // atoms and counts stay index-aligned, one count per atom entry.
            counts.add(count);
        }
    }
    
    /**
     * Get mapping between atom symbols and their counts.
     * @return mapping between atom symbols and their counts
     */
    public Map<String,Integer> getAtomCount() {
        // If a symbol is listed twice, only its last count is kept here, while getMass adds up
        // both entries.
        final Map<String,Integer> result = new HashMap<>();
        for (int i=0, n=atoms.size(); i<n;++i) {
            final String symbol = atoms.get(i).getSymbol();
            Integer count = counts.get(i);
            result.put(symbol, count);
        }
        return result;
    }

    /**
     * Get compound mass, i.e. the sum of atomic weights.
     * @return compound mass
     */
    public double getMass() {
        // For "H 2 O 1" this is 2 * 1.00794 + 15.9994 = 18.01528.
        double mass = 0;
        for (int i=0, n=atoms.size(); i<n;++i) {
            final Atom a = atoms.get(i);
            final Integer count = counts.get(i);
            mass += count * a.getMass();
        }
        return mass;
    }
    
    /**
     * Get chemical name.
     * @return the chemical name
     */
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        for (int i=0, n=atoms.size(); i<n;++i) {
            final Atom a = atoms.get(i);
            final Integer count = counts.get(i);
            sb.append(a.getSymbol());
            // Counts of 1 and 0 are printed without a suffix. "H 2 O 1" prints as "H_2 O ", with a
            // trailing space.
            if (count>1)
                sb.append("_").append(count);
            sb.append(" ");
            
        }
        return sb.toString();
    }
}
// end class ChemicalCompound
