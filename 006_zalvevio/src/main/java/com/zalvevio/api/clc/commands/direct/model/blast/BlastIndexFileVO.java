/*
 * Mutable value object holding one BLAST index file path, with equality, hashing and text form
 * based only on that path.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastIndexFileVO {
 private String blastIndexFilePath;

	public String getBlastIndexFilePath() {
		return blastIndexFilePath;
	}

	public void setBlastIndexFilePath(String blastIndexFile) {
		this.blastIndexFilePath = blastIndexFile;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null path hashes to 31 and any other path to 31 + path.hashCode(), so equal paths
		// always give equal hashes, as equals requires.
		result = prime * result + ((blastIndexFilePath == null) ? 0 : blastIndexFilePath.hashCode());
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
		BlastIndexFileVO other = (BlastIndexFileVO) obj;
		if (blastIndexFilePath == null) {
			if (other.blastIndexFilePath != null)
				return false;
		} else if (!blastIndexFilePath.equals(other.blastIndexFilePath))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BlastIndexFileVO [blastIndexFilePath=" + blastIndexFilePath + "]";
	}
}
