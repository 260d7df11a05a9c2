/*
 * Names three variant kinds, each with a readable description in desc.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

enum VariationType {
	
	SNV("Single nucleotide variant"),
	InDel("Deletion and insertions"),
	MNV("Multi nucleotide variation");
	
	public final String desc;
	
	VariationType(String desc) {
		this.desc = desc;
	}

}
