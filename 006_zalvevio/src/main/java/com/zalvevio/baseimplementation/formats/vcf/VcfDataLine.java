/*
 * Immutable holder for one formatted VCF record line, its 1-based variant position, and whether it
 * was left-shifted.
 */
package com.zalvevio.baseimplementation.formats.vcf;

public class VcfDataLine {

	public final String content;
	public final int variantPosition;
	public final boolean isLeftShifted;

	public VcfDataLine(String content, int variantStartPosition, boolean leftShifted) {
		super();
		this.content = content;
		this.variantPosition = variantStartPosition;
		this.isLeftShifted = leftShifted;
	}

}
