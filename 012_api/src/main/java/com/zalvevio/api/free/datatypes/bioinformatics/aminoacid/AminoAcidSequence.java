package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * A specific amino acid sequence defined by its underlying reference and a list of variants.
 */
public interface AminoAcidSequence extends Annotatable {

    /**
     * <p>getReference.</p>
     *
     * @return an array of bytes.
     */
    public byte[] getReference();
    
    /**
     * <p>getReferenceString.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getReferenceString();

    /**
     * <p>getVariants.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<AminoAcidVariant> getVariants();

    /**
     * Returns the start position for this referenced sequence
     * 
     * Reference positions for alterations returned by the getNucleotideAlterations
     * method will use the same position coordinate system
     * 
     * @return the start position of the sequence
     */
    public int getStart();

    /**
     * Returns the end position for this referenced sequence
     * 
     * Reference positions for alterations returned by the getNucleotideAlterations
     * method will use the same position coordinate system
     * 
     * @return the end position of the sequence
     */
    public int getEnd();

    /**
     * Returns the reference region of this sequence. If group annotations
     * are returned by calling getGroupAnnotations()
     * then one of these groups must apply to the region returned by getReferenceRegion()
     * for this sequence to be valid.
     * 
     */
    public Region getReferenceRegion();

    /**
     * <p>copy.</p>
     *
     * @return a {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence} object.
     */
    public AminoAcidSequence copy();

    /**
     * Return an offset that is added to the reference coordinates to get the actual positions
     * that should be displayed to the user.
     *
     * @return a int.
     */
    public int getOffset();
    
    /**
     * Return a reference to the protein sequence record that represents this sequence.
     * This will have the same value as the protein sequence OID.
     *
     * @return a {@link java.lang.String} object.
     */
    public String getProteinId();
}
