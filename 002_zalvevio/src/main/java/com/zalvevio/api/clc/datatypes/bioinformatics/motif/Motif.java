/*
 * Immutable value that holds a motif's name, pattern string, description and type. Equality and
 * the hash code both use all four fields, so two motifs with the same values match in hash-based
 * collections. Any field may be null; a null field hashes as 0 and equals only another null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

public final class Motif
{
    private final String name;
    private final String motif;
    private final String description;
    private final MotifType type;

    /**
     * Construct a Motif
     * @param name
     * @param motif
     * @param description
     * @param type
     */
    public Motif(final String name, final String motif, final String description, final MotifType type)
    {
        this.name = name;
        this.motif = motif;
        this.description = description;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getMotif()
    {
        return motif;
    }

    public String getDescription()
    {
        return description;
    }

    public MotifType getType()
    {
        return type;
    }

    /**
     * Folds the fields in the order description, motif, name, type, multiplying by 31 at each
     * step. With all four fields null the result runs 1 → 31 → 961 → 29791 → 923521.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((motif == null) ? 0 : motif.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Motif other = (Motif) obj;
        if (description == null)
        {
            if (other.description != null)
                return false;
        } 
        else if (!description.equals(other.description))
            return false;
        if (motif == null)
        {
            if (other.motif != null)
                return false;
        } 
        else if (!motif.equals(other.motif))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        } 
        else if (!name.equals(other.name))
            return false;
        // Enum constants are singletons, so an identity check is enough; it also makes two null
        // types equal.
        if (type != other.type)
            return false;
        return true;
    }
}
