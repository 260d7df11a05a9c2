package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;

/**
 * A class for building paired end annotations
 */
final class PairedEndAnnotationBuilderImpl implements PairedEndAnnotationBuilder {

    private final String id; //Id used for storing paired end annotation

    private int annotationCount = 0; //Keeps track of number of created annotations
    private boolean leftReadSet = false;   //Keeps track of left read

    PairedEndAnnotationBuilderImpl() {
        // Every annotation from this builder carries the same id, which ties the pair together.
        this.id = PersistenceUtil.getNextId();
    }

    /**
     * Creating a paired end annotation
     */
    public PairedEndAnnotation createPairedEndAnnotation(int mainStart, int matchStart,
        int distance, boolean isLeftRead, boolean hasDistance, int deviation, String pairReaderorientation,
        int innerDistance) throws IllegalStateException {

        // At most two annotations per builder, and exactly one of them is the left read.
        if(annotationCount > 1)
            throw new IllegalStateException("The first paired end annotation has already been created");
        if(leftReadSet && isLeftRead)
            throw new IllegalStateException("Both paired end annotations cannot have left read set");

        //One of the paired end annotations must have left read set to true
        leftReadSet = leftReadSet | isLeftRead;
        annotationCount++;
        // The count is raised before this check, so a failed second call still uses up the
        // builder.
        if(!leftReadSet && annotationCount == 2)
            throw new IllegalStateException("One of the paired end annotations must have left read set to true");

        return new PairedEndAnnotationImpl(mainStart, matchStart, distance, isLeftRead, hasDistance, -1,
                deviation, pairReaderorientation, innerDistance, id);
    }
}
