/*
 * Mutable value object holding one BLAST database directory URL string, with equality, hashing and
 * text form all based on that single field.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastDbDirectoryVO {

	private String blastDbDirectoryClcUrl;

	/**
	 * Yields 31 + url.hashCode(), or 31 when the URL is null; because the setter changes this
	 * value, an instance must not be modified while held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((blastDbDirectoryClcUrl == null) ? 0 : blastDbDirectoryClcUrl.hashCode());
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
		BlastDbDirectoryVO other = (BlastDbDirectoryVO) obj;
		if (blastDbDirectoryClcUrl == null) {
			if (other.blastDbDirectoryClcUrl != null)
				return false;
		} else if (!blastDbDirectoryClcUrl.equals(other.blastDbDirectoryClcUrl))
			return false;
		return true;
	}

	public String getBlastDbDirectoryClcUrl() {
		return blastDbDirectoryClcUrl;
	}

	public void setBlastDbDirectoryClcUrl(String blastDbDirectoryClcUrl) {
		this.blastDbDirectoryClcUrl = blastDbDirectoryClcUrl;
	}

	@Override
	public String toString() {
		return "BlastDbDirectoryVO [blastDbDirectoryClcUrl=" + blastDbDirectoryClcUrl + "]";
	}
}
