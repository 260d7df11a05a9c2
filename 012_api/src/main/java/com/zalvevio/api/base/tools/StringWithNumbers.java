package com.zalvevio.api.base.tools;

import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.util.Comparator;

/**
 * Utility class which encapsulates a string, but which implements a comparison method
 * which takes numbers inside the string into account.
 *
 * As an example, the string "chr9" comes before "chr19" when this class is used.
 *
 *
 *
 */
public final class StringWithNumbers
    implements TableSorterObject<StringWithNumbers>, BytePackable
{
    private static final long serialVersionUID = 1L;

    /**
     * Nulls sort before every string.
     */
    public static final Comparator<String> COMPARATOR = new Comparator<String>()
    {
        public int compare(String o1, String o2)
        {
           if (o1 == null && o2 == null)
               return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;

            return StringWithNumbers.compare(o1, o2);
        }
    };

    private String string;

    /**
     * Leaves string null until unpack runs. equals, hashCode and compareTo throw until then.
     */
    public StringWithNumbers() {}

    public StringWithNumbers(String string)
    {
        if (string == null)
            throw new IllegalArgumentException("string cannot be null");

        this.string = string;
    }

    public String getString()
    {
        return string;
    }


    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof StringWithNumbers))
            return false;
        return ((StringWithNumbers)o).string.equals(string);
    }

    @Override
    public int hashCode()
    {
        return string.hashCode();
    }

    private static int compare(String a, String b)
    {
        // Parts are smart splits of the strings into either number, non-numbers,
        // based on the rule of the first switches to something else.
        //
        // Compare them pair wise, and return when there is a difference.
        //
        // "Aa1"  -> ["Aa", "1"]
        // "AA.1" -> ["AA.", "1"]
        int partAt = 0, partBt = 0;
        int partAEnd, partBEnd;

        for (; partAt < a.length() && partBt < b.length(); partAt = partAEnd, partBt = partBEnd)
        {
            partAEnd = partAt + 1;
            partBEnd = partBt + 1;

            boolean aIsNumber, bIsNumber;

            // Only ASCII digits form number parts. Other Unicode digits count as text.
            if (a.charAt(partAt) >= '0' && a.charAt(partAt) <= '9')
            {
                aIsNumber = true;
                while (partAEnd < a.length() && a.charAt(partAEnd) >= '0' && a.charAt(partAEnd) <= '9')
                    partAEnd++;
            }
            else
            {
                aIsNumber = false;
                while (partAEnd < a.length() && !(a.charAt(partAEnd) >= '0' && a.charAt(partAEnd) <= '9'))
                {
                    partAEnd++;
                }
            }
            if (b.charAt(partBt) >= '0' && b.charAt(partBt) <= '9')
            {
                bIsNumber = true;
                while (partBEnd < b.length() && b.charAt(partBEnd) >= '0' && b.charAt(partBEnd) <= '9')
                    partBEnd++;
            }
            else
            {
                bIsNumber = false;
                while (partBEnd < b.length() && !(b.charAt(partBEnd) >= '0' && b.charAt(partBEnd) <= '9'))
                {
                    partBEnd++;
                }
            }

            // If one is a number and the other isn't, the number should come first.
            if (aIsNumber && !bIsNumber)
                return -1;
            else if (bIsNumber && !aIsNumber)
                return 1;

            // Both are of the same type.
            String partA = a.substring(partAt, partAEnd);
            String partB = b.substring(partBt, partBEnd);

            if (aIsNumber)
            {
                // These are both numbers. Try to parse the numbers,
                // otherwise just treat them as strings.
                try
                {
                    // Leading zeros are ignored, so "chr01" and "chr1" compare as 0 even though
                    // equals is false.
                    Long an = Long.parseLong(partA);
                    Long bn = Long.parseLong(partB);
                    int cmp = an.compareTo(bn);
                    if (cmp == 0)
                        continue;
                    return cmp;
                }
                catch (NumberFormatException nfe)
                {
                    // There was a parse error.
                    // Number parts can be too large to fit inside a long.
                    int cmp = partA.compareTo(partB);
                    if (cmp != 0)
                        return cmp;
                }
            }
            else
            {
                // String compare.
                int cmp = partA.compareTo(partB);
                if (cmp != 0)
                    return cmp;
            }
        }

        // There was no differences, but check if one of the strings ended too early,
        // and if so that should be ordered first.
        if (partAt < a.length())
            return 1;
        else if (partBt < b.length())
            return -1;

        return 0;
    }

    public int compareTo(StringWithNumbers ns)
    {
        return compare(this.string, ns.string);
    }

    @Override
    public String toString()
    {
        return string;
    }

    public void pack(BytePackingOutputStream stream) throws IOException
    {
        stream.packUnsharedString(string);
    }

    public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException
    {
        string = stream.unpackUnsharedString();
    }
}
