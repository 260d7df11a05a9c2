package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import java.util.ArrayList;

/**
 * A structure node that keeps track of its children through
 * the childIds property
 */
public interface PseudoParent
{
    /**
     * The id of a child includes its type
     */
    public ArrayList getChildIds();
    public void addChild( StructureNode child) throws InvalidStructureTreeException;

}
