package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.NucleotideMappingInfoValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Relation information between the protein start changed.
 * <p> With this information one can calculate the start and end of a variant.</p>
 * <p> The DNA mapping contains the
 * following values: <i>start</i>, <i>end</i> and <i>length of variant</i></p>
 *
 */
public class NucleotideMappingInfo implements Replaceable
{
    private int start;
    private int end;
    private int variantLength;

    /**
     * The persistence layer uses this hook to pair the value class with an empty instance, which
     * restoreState then fills in.
     */
    public static final Resolvable resolvable = new Resolvable()
    {
        public Class<?> getValueObjectClass()
        {
            return NucleotideMappingInfoValue.class;
        }

        public Replaceable getReplaceable()
        {
            // Uses the private constructor, so all fields stay 0 until restoreState runs.
            return new NucleotideMappingInfo();
        }
    };

    /**
     * Class Constructor.
     * @param start Genomic start position for mapping.
     * @param end Genomic end position for mapping.
     * @param variantLength Length of the variant.
     */
    public NucleotideMappingInfo(int start, int end, int variantLength)
    {
        this.start = start;
        this.end = end;
        this.variantLength = variantLength;
    }

    /**
     * Private class Constructor.
     */
    private NucleotideMappingInfo()
    {

    }

    /**
     * Get the genomic start position for mapping
     * @return Genomic start position
     */
    public int getStart()
    {
        return start;
    }

    /**
     * Get the genomic end position for mapping
     * @return Genomic end position
     */
    public int getEnd()
    {
        return end;
    }

    /**
     * Get the variant length
     * @return the Variant length
     */
    public int getVariantLength()
    {
        return variantLength;
    }

    /**
     * Replaces this object with a NucleotideMappingInfoValue value object.
     * @return the NucleotideMappingInfoValue value.
     * @throws ObjectStreamException
     */
    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // Copies exactly the fields that restoreState reads back. A new field must be added to
        // both, as well as to equals and hashCode.
        NucleotideMappingInfoValue value = new NucleotideMappingInfoValue();
        value.start = this.start;
        value.end = this.end;
        value.variantLength = this.variantLength;
        return value;
    }

    /**
     * Does the start and end position change compared to the variant length
     *
     */
    public boolean hasLengthChange()
    {
        // Pure arithmetic on the stored values. For example, start 10, end 13, variantLength 3
        // gives false, and variantLength 1 gives true.
        return getEnd()-getStart() != getVariantLength();
    }

    /**
     * Restore the state of the object.
     * @param value From the value object
     * @throws ObjectStreamException
     */
    public void restoreState(Object value) throws ObjectStreamException
    {
        // Any other value type fails here with a ClassCastException.
        NucleotideMappingInfoValue info = (NucleotideMappingInfoValue) value;
        start = info.start;
        end = info.end;
        variantLength = info.variantLength;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + end;
        result = prime * result + start;
        result = prime * result + variantLength;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses an exact class match, so an instance of a subclass is never equal to a plain
        // NucleotideMappingInfo.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        NucleotideMappingInfo other = (NucleotideMappingInfo) obj;
        if (end != other.end)
        {
            return false;
        }
        if (start != other.start)
        {
            return false;
        }
        if (variantLength != other.variantLength)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "NucleotideMappingInfo [start=" + start + ", end=" + end + ", variantLength=" + variantLength + "]";
    }
}
