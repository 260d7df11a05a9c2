/*
 * Validation states a table cell can carry, each with a lowercase text label that getDescription
 * returns.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table;

public enum CellValidation {
	GOOD("good"), AMBIGUOUS("ambiguous"), BAD("bad"), EMPHASIZED("emphasized"), INDENT("indent"), NONE("none");
	
	private String desc;
	
	CellValidation(String desc) {
		this.desc = desc;
	}
	
	public String getDescription() {
		return desc;
	}
}
