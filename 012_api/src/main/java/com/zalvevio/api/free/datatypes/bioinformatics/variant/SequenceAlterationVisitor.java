package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * Visitor pattern class for a {@code SequenceAlteration}.
 *
 * This interface spans all the implementations of specific variations that we currently know of,
 * but it may also be uded with unknown variants (e.g. from future extensions of the API).
 *
 * @param <R> the return type of the visit
 */
public interface SequenceAlterationVisitor<R> {

    /**
     * The visit operation for handling variants of type {@link Deletion}.
     *
     * @param deletion the deletion variant to visit
     */
    public R visit(Deletion deletion);

    /**
     * The visit operation for handling variants of type {@link Insertion}.
     *
     * @param insertion the insertion variant to visit
     */
    public R visit(Insertion insertion);

    /**
     * The visit operation for handling variants of type {@link Mnv}.
     *
     * @param mnv the mnv variant to visit
     */
    public R visit(Mnv mnv);

    /**
     * The visit operation for handling variants of type {@link ReferenceInsertion}.
     *
     * @param referenceInsertion the reference insertion variant to visit
     */
    public R visit(ReferenceInsertion referenceInsertion);

    /**
     * The visit operation for handling variants of type {@link ReferenceMnv}.
     *
     * @param referenceMnv the reference mnv variant to visit
     */
    public R visit(ReferenceMnv referenceMnv);

    /**
     * The visit operation for handling variants of type {@link ReferenceSnv}.
     *
     * @param referenceSnv the reference snv variant to visit
     */
    public R visit(ReferenceSnv referenceSnv);

    /**
     * The visit operation for handling variants of type {@link Replacement}.
     *
     * @param replacement the replacement variant to visit
     */
    public R visit(Replacement replacement);

    /**
     * The visit operation for handling variants of type {@link Snv}.
     *
     * @param snv the snv variant to visit
     */
    public R visit(Snv snv);

    /**
     * The visit operation for handling any other (unknown) variant.
     *
     * @param sequenceAlteration the unknown variant that was visited
     * @return a default return value
     */
    public R visitOther(SequenceAlteration sequenceAlteration);
}
