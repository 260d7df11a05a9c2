/*
 * Server command contract for managing BLAST databases: reading and replacing the configured
 * directory locations, listing indexes and their files, deleting an index, and extracting
 * sequences or sequence info from a database file.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

import com.zalvevio.api.base.command.direct.DirectServerCommand;

import java.util.LinkedHashMap;
import java.util.List;

public interface IServerBlastDbManager extends DirectServerCommand {

	public void setBlastDbLocations(BlastDbLocations blastDbLocations) throws IllegalBlastDbLocation;

	public BlastDbLocations getBlastDbLocations() throws IllegalBlastDbLocation;

	public List<BlastIndexVO> getBlastIndexes() throws IllegalBlastDbLocation;

	public BlastIndexFiles listBlastIndexFilesIn(BlastIndexLocationVO blastIndexLocation) throws IllegalBlastDbLocation;

	public List<BlastExtractedSequenceVO> extractSequencesFromBlast(String filePath, List<String> sequencesIds) throws IllegalBlastDbLocation;

	public void deleteBlastIndex(BlastIndexLocationVO blastIndexLocation) throws IllegalBlastDbLocation;

	/**
	 * The LinkedHashMap return type keeps entries in insertion order; like every operation here it
	 * declares IllegalBlastDbLocation, so BlastDBAuthorizationException can surface from it.
	 */
	public LinkedHashMap<String, Integer> extractSequenceInfoFromDatabase(String databasePath) throws IllegalBlastDbLocation;
}
