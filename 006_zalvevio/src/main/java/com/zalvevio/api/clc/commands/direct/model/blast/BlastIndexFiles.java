/*
 * Mutable wrapper around a list of BlastIndexFileVO entries, the result type of
 * IServerBlastDbManager.listBlastIndexFilesIn, starting with an empty list.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

import java.util.ArrayList;
import java.util.List;

public class BlastIndexFiles {

	private List<BlastIndexFileVO> blastIndexFiles = new ArrayList<>();

	/**
	 * Returns the stored list itself rather than a copy, so edits through it are edits to this
	 * object.
	 */
	public List<BlastIndexFileVO> getBlastIndexFiles() {
		return blastIndexFiles;
	}

	public void setBlastIndexFiles(List<BlastIndexFileVO> blastIndexFiles) {
		this.blastIndexFiles = blastIndexFiles;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((blastIndexFiles == null) ? 0 : blastIndexFiles.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BlastIndexFiles other = (BlastIndexFiles) obj;
		// A null list equals only another null list; otherwise list order and each element's path
		// must match.
		if (blastIndexFiles == null) {
			if (other.blastIndexFiles != null)
				return false;
		} else if (!blastIndexFiles.equals(other.blastIndexFiles))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BlastIndexFiles [blastIndexFiles=" + blastIndexFiles + "]";
	}
}
