/*
 * Mutable holder that pairs a database name string with a directory URL string through plain
 * getters and setters. It does not override equals or hashCode, so instances compare by identity.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastIndexLocationVO {
    
    private String blastDBName;
    private String blastDbDirectoryClcUrl;
    private static final String[] toStringLabels = new String[]{
    "" 
    ,""
	}
    ;

    public String getBlastDBName() {
		return blastDBName;
	}

	public void setBlastDBName(String blastDBName) {
		this.blastDBName = blastDBName;
	}

	public String getBlastDbDirectoryClcUrl() {
		return blastDbDirectoryClcUrl;
	}

	public void setBlastDbDirectoryClcUrl(String blastDbDirectoryClcUrl) {
		this.blastDbDirectoryClcUrl = blastDbDirectoryClcUrl;
	}

	@Override
    public String toString(){
		// The text is built in the order label 1, name, label 0, URL. A null field shows up as
		// "null" through string concatenation.
		return toStringLabels[1] + blastDBName+ toStringLabels[0]+blastDbDirectoryClcUrl + "";
    }

}
