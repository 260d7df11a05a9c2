/*
 * Declares a region of positions that receives read data through startRead, handle and endRead,
 * reports completion through done, gives its variants and compares itself against Integer
 * positions.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

import java.util.List;

public interface VarRegion extends Comparable<Integer>{
	int getStart();
	int getEnd();
	boolean hasPosition(int position, int subPosition);
	void startRead(int mappingIndex, int position, int currentRound);
	void handle(byte readSymbol, byte qScore, int row, int position);
	void endRead(boolean readAccepted, int mappingIndex, int position, int nextRound);
	boolean done(int endCoord, int chromosomeLength);
	int getRound();
	List<MappingVariant> getVariants();
	boolean isContainedInSubProblem();
	void setContainedInSubProblem(boolean containedInSubProblem);
}
