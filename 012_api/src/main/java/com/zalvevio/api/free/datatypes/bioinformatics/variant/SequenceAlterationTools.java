package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * Utility class that contains helper methods for the SequenceAlteration class and its child classes.
 */
public class SequenceAlterationTools {

    private SequenceAlterationTools() {}

    /**
     * Check if sub-variants are contained within other variants
     *
     * @param sa The SequenceAlteration
     * @param part The SequenceAlteration to check for
     * @return True if 'part' is contained within the SequenceAlteration, otherwise false.
     */
    public static boolean includes(SequenceAlteration sa, SequenceAlteration part) {
        // The symbol-by-symbol check applies only when an Mnv or ReferenceMnv is asked about an
        // Mnv, Snv, ReferenceSnv or ReferenceMnv. Every other pair falls back to matches.
        if ((sa instanceof Mnv || sa instanceof ReferenceMnv) && (part instanceof Mnv || part instanceof Snv || part instanceof ReferenceSnv || part instanceof ReferenceMnv)) {
            // Keeps part inside sa's range, so the index i + startDifference stays within sa's
            // arrays.
            if (part.getEnd() > sa.getEnd() || part.getStart() < sa.getStart()) {
                return false;
            }

            byte[] saRef = sa.getReferenceSymbols();
            byte[] saAlt = sa.getAlternativeSymbols();
            byte[] partRef = part.getReferenceSymbols();
            byte[] partAlt = part.getAlternativeSymbols();

            // Example: sa covers 10..14 and part starts at 12, so part's first symbol is compared
            // with sa's symbol at index 2.
            int startDifference = part.getStart() - sa.getStart();
            for (int i = 0; i < partRef.length; i++) {
                if (saRef[i+startDifference] != partRef[i]) {
                    return false;
                }

                if (saAlt[i+startDifference] != partAlt[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return sa.matches(part);
        }
    }

    /**
     * Get the length of the affected sequence
     *
     * @param sa The SequenceAlteration
     * @return the "affected length" depending on the type of the SequenceAlteration.
     * For Mnv's, Snv's, ReferenceSnv's, ReferenceMnv's and ReferenceInsertion's this will be the length of the affected symbols.
     * For Deletion's this will be the length of the deleted symbols.
     * For Insertion's this will be the length of the inserted symbols.
     * For Replacement's this will be the length of the longer of its alternative or reference symbols.
     */
    public static int getLength(SequenceAlteration sa) {
        // Example: a Replacement with ref ACG and alt T has length 3.
        SequenceAlterationType type = sa.getType();
        switch (type) {
            case DELETION:
                return ((Deletion)sa).getDeletionLength();
            case INSERTION:
                return ((Insertion)sa).getInsertedSymbols().length;
            case REFERENCE_SNV:
            case REFERENCE_MNV:
            case REFERENCE_INSERTION:
            case SNV:
            case MNV:
                return sa.getEnd() - sa.getStart();
            case REPLACEMENT:
                return Math.max(sa.getReferenceSymbols().length, sa.getAlternativeSymbols().length);
            default:
                // Reached only if a new SequenceAlterationType is added without a case here.
                throw new AssertionError("Unknown SequenceAlteration Type");
        }
    }
}
