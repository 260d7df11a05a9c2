/*
 * Default alignment that also reports an integer score supplied by subclasses.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public abstract class AlignmentWithScore extends DefaultAlignment {

    public abstract int getScore();
}
