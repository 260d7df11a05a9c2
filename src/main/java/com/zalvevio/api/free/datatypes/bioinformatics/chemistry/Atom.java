package com.zalvevio.api.free.datatypes.bioinformatics.chemistry;

/**
 * A chemical element of the periodic table. Atoms are ordered by atomic number.
 */
public final class Atom implements Comparable<Atom> {

    private final String name;
    private final String symbol;
    private final int atomicNumber;
    private final double mass;

    /**
     * @param name
     *            the element's name, e.g. "carbon"
     * @param symbol
     *            the element's symbol, e.g. "C"
     * @param atomicNumber
     *            the number of protons
     * @param mass
     *            the standard atomic weight
     */
    public Atom(String name, String symbol, int atomicNumber, double mass) {
        this.name = name;
        this.symbol = symbol;
        this.atomicNumber = atomicNumber;
        this.mass = mass;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    /**
     * The standard atomic weight.
     */
    public double getMass() {
        return mass;
    }

    @Override
    public int compareTo(Atom other) {
        return Integer.compare(atomicNumber, other.atomicNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Atom))
            return false;
        return atomicNumber == ((Atom) obj).atomicNumber;
    }

    @Override
    public int hashCode() {
        return atomicNumber;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
