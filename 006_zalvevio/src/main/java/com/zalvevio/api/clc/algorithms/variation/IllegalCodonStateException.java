package com.zalvevio.api.clc.algorithms.variation;

/**
 * This class represents an illegal condition which occurs in {@link VariantCodingUtils} when predicting amino
 * acid changes if the AminoAcidPredictor ends up in an illegal state. This exception is thrown if this phenomena
 * occurs, and serves the purpose of informing the user about which CDS and position the error occurred at.
 * Contrary to what the name of the exception states this does not extend {@link IllegalStateException}.
 *
 */
public class IllegalCodonStateException extends RuntimeException {

	/**
	 * Fixed value, so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the object.
	 * 
	 * @param chromosomeName the name of the chromosome.
	 * @param cdsName the name of the CDS.
	 * @param location the CDS location which the illegal condition occurred at.
	 * @param cause the underlying cause. Usually this would be the {@link IllegalStateException} which occurred
	 * in the AminoAcidPredictor, which is the cause which this is only wrapping to provide additional information.
	 */
	public IllegalCodonStateException(String chromosomeName, String cdsName, int location, Throwable cause) {
		// The message names the CDS and the position, and the original failure is kept as the
		// chained cause.
		super("An error was encountered while predicting amino acid changes for CDS annotation ["+cdsName+"] at position "
				+location+". Please check the CDS track for errors, such as duplicate stop codons. " +
						"If possible, reimport the CDS track, preferably in GFF3 format.", cause);
	}
	
}
