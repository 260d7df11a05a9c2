package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.structure.base.datatypes.Bond;

/**
 * A SubPartConnection is a connection between two atoms of subparts.
 * The indices must correspond to indices within the specific
 * subparts given during construction time of this object.
 *
 * @see Subpart
 */
final class SubpartConnection
{
    /**
     * An index relative to one of the subparts
     * in a specific connection.
     */
    private int subPartIndex1;

    /**
     * An index relative to one of the subparts
     * in a specific connection.
     */
    private int subPartIndex2;

    /**
     * The bond responsible for this connection
     */
    private Bond bond;

    /**
     * Stays -1 for connections built with the three-argument constructor. Subpart uses this value
     * as an array index for external connections, so those must be built with the four-argument
     * constructor.
     */
    private int externalSubpart = -1;

    /**
     * Set to true, if the bond is to a child.
     * If false, it must be to a parent.
     */
    private boolean isConnectionToChild;


    /**
     * Construct a connection between atom with index1 and atom with index2,
     * without an external subpart.
     *
     * @param subPartIndex1 the first local index
     * @param subPartIndex2 the second local index
     * @param b the bond responsible for this connection.
     */
    public SubpartConnection(int subPartIndex1, int subPartIndex2, Bond b)
    {
        // Indices are not checked. For an internal connection, both index into the owning
        // subpart's atoms.
        this.subPartIndex1 = subPartIndex1;
        this.subPartIndex2 = subPartIndex2;
        this.bond = b;
    }


    /**
     * Construct a connection between atom with index1 and atom with index2.
     * The atoms will be in different subparts, so except the index local to
     * the subpart, we must also know the index of the external subpart.
     *
     * @param subPartIndex1 the first local index
     * @param subPartIndex2 the second local index
     * @param b the bond responsible for this connection.
     * @param externalSubpart the index of the subpart from which atom with subPartIndex2 was taken.
     */
    public SubpartConnection(int subPartIndex1, int subPartIndex2, Bond b, int externalSubpart)
    {
        // index2 is local to the subpart at externalSubpart, and nothing checks that this differs
        // from the owning subpart.
        this.subPartIndex1 = subPartIndex1;
        this.subPartIndex2 = subPartIndex2;
        this.bond = b;
        this.externalSubpart = externalSubpart;
    }


    /**
     * Gets the first local index referred to by this connection.
     *
     * @return the first local index.
     */
    public int getSubpartIndex1()
    {
        return subPartIndex1;
    }


    /**
     * Gets the second local index referred to by this connection.
     *
     * @return the second local index.
     */
    public int getSubpartIndex2()
    {
        return subPartIndex2;
    }


    /**
     * Gets the index of the external subpart associated with
     * subPartIndex2. This class doesn't verify that it indeed is external,
     * so the client of this method should do that.
     *
     * @return the index of the external subpart, or -1 if none was given.
     */
    public int getExternalSubpart()
    {
        return externalSubpart;
    }


    public Bond getBond()
    {
        return bond;
    }


    /**
     * Defaults to false. Until set to true, the recursive walks in Subpart treat the connection as
     * leading to a parent and do not follow it, while getDepths() follows it either way.
     */
    public void setIsConnectionToChild(boolean value)
    {
        isConnectionToChild = value;
    }


    public boolean isConnectionToChild()
    {
        return isConnectionToChild;
    }
}
