/*
 * Declares the contract for an assembly algorithm that takes input objects and creates new ones.
 * It exposes paired getters and setters for minimum length, stringency, conflict resolution mode
 * and three output flags: contigs, sequence lists and table. Stringency is passed as an int, while
 * getStringencyNames supplies names for the stringency levels.
 */
package com.zalvevio.api.gene.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;

public interface AssemblyAlgorithmIF extends InputObjectsAlgorithm, CreateObjectsAlgorithm
{
	public int getMinimumLength();

	public void setMinimumLength(int minimumVerificationLengt);

	public String[] getStringencyNames();

	public int getStringency();

	public void setStringency(int stringencyFactor);

	public ConflictResolutionMode getConflictMode();

	public void setConflictMode(ConflictResolutionMode conflictMode);

	public boolean outputContigs();

	public void setOutputContigs(boolean outputContigs);

	public boolean outputSequenceLists();

	public void setOutputSequenceLists(boolean outputSequenceLists);

	public boolean isIncludeTable();

	public void setIncludeTable(boolean includeTable);

}
