package com.zalvevio.api.base.algorithm.blast;

/**
 * Interface for the access of BLAST hits (a Hit element, containing several HSP elements).
 */
public interface BlastHitIF {

    /**
     * Get the accession
     *
     * @return accession
     */
    public String getAccession();

    /**
     * Get the definition line
     *
     * @return definition line
     */
    public String getDef();

    /**
     * Get the HSP element with specified number
     *
     * @param i HSP number
     * @return HSP object
     */
    public BlastHspIF getHsp(int i);

    /**
     * Get all the HSP elements for this Hit
     *
     * @return array of HSP objects
     */
    public BlastHspIF[] getHsps();

    /**
     * Get (gi, accession)
     *
     * @return (gi, accession)
     */
    public String getId();

    /**
     * Get the original ID
     *
     * @return original ID
     */
    public String getOriginalId();

    /**
     * Get the length of the parent (Hit) sequence
     *
     * @return length
     */
    public int getLen();

    /**
     * Get the hit number
     *
     * @return hit number
     */
    public int getNum();
}
