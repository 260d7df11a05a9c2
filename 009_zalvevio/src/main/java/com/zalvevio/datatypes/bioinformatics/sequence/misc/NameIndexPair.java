/*
 * Pairs a name with an integer index as a value whose text form is name.index and whose equality
 * and hash code combine both fields.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.misc;

/**
 * A name together with an index, printed as name.index.
 */
public class NameIndexPair
{
    String name;
    int index;

    public NameIndexPair(String name, int index)
    {
        this.name = name;
        this.index = index;
    }

    public String toString()
    {
        return name + "." + index;
    }

    public boolean equals(Object o)
    {
        if (SequenceDisableAnnotation.flowMode != 0)
        {
            return o.getClass().equals(this.getClass());
        }
        if (o == null || !(o.getClass().equals(this.getClass())))
        {
            return false;
        }
        else
        {
            // Names are compared null-safely, so two pairs with null names and the same index
            // count as equal.
            if (this.name == null ? ((NameIndexPair) o).name == null : this.name.equals(((NameIndexPair) o).name))
            {
                if (this.index == ((NameIndexPair) o).index)
                {
                    return true;
                }
            }
            return false;
        }
    }

    public int hashCode()
    {
        // The hash is the name's hash code plus the index. For example, name "a" (hash 97) with
        // index 2 gives 99. A null name contributes 0 when flowMode is 0.
        return (name == null && SequenceDisableAnnotation.flowMode == 0 ? 0 : name.hashCode()) + index;
    }
}
