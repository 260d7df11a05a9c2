/*
 * Declares a site spanning getStart3 to getEnd3 that records per-read pairs and flags, reports its
 * variants and carries a completion flag. As a Comparable<Integer>, it compares against a plain
 * position.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

import java.util.List;

public interface MappedSite extends Comparable<Integer> {

    int getStart3();

    int getEnd3();

    boolean covers(int position, int value);

    void beginRead(int position, int offset, int index);

    void recordPair(byte first, byte second, int position, int value);

    void recordFlag(boolean flag, int position, int value, int nStates);

    boolean isRecorded(int position, int nStates);

    int size();

    List<MappingVariant> getVariants();

    boolean isComplete();

    void setComplete(boolean complete);
}
