/*
 * Declares the server command for BLAST databases. It can read and set the database locations,
 * list the indexes as BlastIndexVO values, list one index's files, extract sequences by unique id
 * from a named database, and delete an index; every operation can fail with
 * IllegalBlastDbLocation.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

import com.zalvevio.api.base.command.direct.DirectServerCommand;

import java.util.List;

public interface IServerBlastDbManager extends DirectServerCommand {
	public void setBlastDbLocations(BlastDbLocations blastDbLocations) throws IllegalBlastDbLocation;
	
	public BlastDbLocations getBlastDbLocations() throws IllegalBlastDbLocation;
	
	public List<BlastIndexVO> getBlastIndexes() throws IllegalBlastDbLocation;
	
	public BlastIndexFiles listBlastIndexFilesIn(BlastIndexLocationVO blastIndex) throws IllegalBlastDbLocation;
	
	public List<BlastExtractedSequenceVO> extractSequencesFromBlast(String blastDbName, List<String> uniqueIds) throws IllegalBlastDbLocation;
	
	public void deleteBlastIndex(BlastIndexLocationVO blastIndex) throws IllegalBlastDbLocation;
}
