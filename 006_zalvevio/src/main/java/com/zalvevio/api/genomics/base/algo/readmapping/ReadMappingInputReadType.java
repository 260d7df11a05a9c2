package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.List;

/**
 * Type of input reads to the read mapping.
 */
public enum ReadMappingInputReadType
{
    /* Constants */
    SINGLE("Single reads"), PAIRED("Paired-end reads"), MIXED("Mixed input including single and paired-end reads");

    /* Data */
    private final String description;

    /* Constructors */
    ReadMappingInputReadType(String description)
    {
        this.description = description;
    }

    /* Method Interface */
    /**
     * Description of the type
     * @return     Description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Detect the read mapping input read type from the input objects.
     *
     * @param originalReadObjects  The input objects
     * @return                     The detected input type
     * @throws IllegalArgumentException if the input type could not be detected.
     */
    public static ReadMappingInputReadType from(List<ClcObject> originalReadObjects) throws IllegalArgumentException
    {
        // Any object that is not a valid paired sequence list counts as single input.
        boolean foundSingle = false;
        boolean foundPaired= false;
        for ( ClcObject object : originalReadObjects)
        {
            if (PairedSequenceListTools.isValidPairedSequenceList(object))
            {
                foundPaired = true;
            }
            else
            {
                foundSingle = true;
            }
        }
        // One object of each kind is enough for MIXED, whatever their order or number.
        if (foundSingle && foundPaired)
        {
            return MIXED;
        }
        else if (foundPaired)
        {
            return PAIRED;
        }
        else if (foundSingle)
        {
            return SINGLE;
        }
        else
        {
            // Reached only for an empty list. A null list fails earlier, with a
            // NullPointerException in the loop.
            throw new IllegalArgumentException("It was not possible to detect the input type.");
        }
    }
}
