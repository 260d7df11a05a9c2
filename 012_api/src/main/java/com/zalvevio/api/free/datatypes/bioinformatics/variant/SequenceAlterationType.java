package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * Enum containing the types of sequence alterations supported by {@link SequenceAlteration}.
 *
 */
public enum SequenceAlterationType {

    /**
     * The boolean marks whether the type is a reference type; see isReference.
     */
    SNV("SNV", false),
    INSERTION("Insertion", false), 
    DELETION("Deletion", false), 
    REPLACEMENT("Replacement", false),
    MNV("MNV", false),
    
    /**
     * Reference types reuse the display names of the plain types, so toString cannot tell SNV from
     * REFERENCE_SNV; use isReference or the constant.
     */
    REFERENCE_SNV("SNV", true), 
    REFERENCE_INSERTION("Insertion", true),
    REFERENCE_MNV("MNV", true);
    
    private final String displayName;
    private final boolean reference;
    
    private SequenceAlterationType(String displayName, boolean reference) {
        this.displayName = displayName;
        this.reference = reference;
    }
    
    /**
     * Gets the name of this alteration type for display purposes.
     * 
     * @return the display name of this alteration type
     * 
     * @see #toString()
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns a string representation of this alteration type.
     */
    @Override
    public String toString() {
        return displayName;
    }
    
    
    /**
     * Returns whether this represents a 'reference sequence' alteration type.
     * 
     * @return whether this represents a 'reference sequence' alteration type
     */
    public boolean isReference() {
        return reference;
    }

}
