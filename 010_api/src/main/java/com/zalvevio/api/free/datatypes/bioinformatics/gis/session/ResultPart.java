/*
 * Piece of fetched data covering start to end, marked as complete or partial.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

public interface ResultPart<D> {

    D getResult();

    int getStart();

    int getEnd();

    boolean isComplete();

}
