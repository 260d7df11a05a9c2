/*
 * Pairs a protein with one of its chains as a single value object. Its equals and hashCode both
 * compare the two fields through their own equals and hashCode, with null handled, so instances
 * can serve as map keys or set members.
 */
package com.zalvevio.api.structure.base.datatypes;

/**
 * Convenience object for specifying a chain within a protein.
 */
public class ProteinChain {
	private Protein protein;
	private Chain chain;

	/**
	 * Sole Constructor
	 * 
	 * @param protein
	 *            Protein
	 * @param chain
	 *            Chain
	 */
	public ProteinChain(final Protein protein, final Chain chain) {
		this.protein = protein;
		this.chain = chain;
	}

	/**
	 * @return Protein
	 */
	public Protein getProtein() {
		return protein;
	}

	/**
	 * @return Chain
	 */
	public Chain getChain() {
		return chain;
	}

	@Override
	public int hashCode() {
		// Combines chain, then protein, with the usual multiplier of 31. A null field adds 0,
		// which matches equals treating two null fields as equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chain == null) ? 0 : chain.hashCode());
		result = prime * result + ((protein == null) ? 0 : protein.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ProteinChain other = (ProteinChain) obj;
		if (chain == null) {
			if (other.chain != null) {
				return false;
			}
		} else if (!chain.equals(other.chain)) {
			return false;
		}
		if (protein == null) {
			if (other.protein != null) {
				return false;
			}
		} else if (!protein.equals(other.protein)) {
			return false;
		}
		return true;
	}

}
