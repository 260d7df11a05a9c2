/*
 * Collects miRNA names and accession numbers per species, then builds a display name, a
 * "//"-joined species resource and a first accession from them, ordered by speciesList rather than
 * by insertion order.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

abstract class QuantifyGroupBuilder
{

	/**
	 * With both flags false, createName keeps only the first name of the first listed species that
	 * has an entry.
	 */
	public static final boolean MIRNA_IN_NAME_PER_SPECIES = false;
    public static final boolean MULTIPLE_MIRNAS_IN_NAME = false;
	protected final List<String> speciesList;
	protected final List<String> accessionNumbers;
	protected final Map<String, Collection<String>> speciesToMirna;

	public QuantifyGroupBuilder(List<String> speciesList, List<String> accessionNumbers) {
		this.speciesToMirna = new HashMap<>();
		this.speciesList = speciesList;
		this.accessionNumbers = accessionNumbers;
	}

	/**
	 * Example: speciesList [hsa, mmu] with hsa mapped to [hsa-let-7a, hsa-let-7b] gives
	 * "hsa-let-7a"; if the first listed species maps to an empty collection, the result is "" even
	 * when later species have names.
	 */
	protected String createName()
	{
		StringBuilder sb = new StringBuilder();
		for (String species : speciesList) {
			Collection<String> names = speciesToMirna.get(species);
			if (names != null) {
				for (String name : names) {
					if (sb.length() > 0) {
						sb.append("//");
					}
					sb.append(name);
					if (!MULTIPLE_MIRNAS_IN_NAME) {
						break;
					}
				}
				if (!MIRNA_IN_NAME_PER_SPECIES) {
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Species added but missing from speciesList are never written.
	 */
	protected String createResource()
	{
		StringBuilder sb = new StringBuilder();
		for (String species : speciesList) {
			if (speciesToMirna.containsKey(species)) {
				if (sb.length() > 0) {
					sb.append("//");
				}
				sb.append(species);
			}
		}
		return sb.toString();
	}

	protected Optional<String> createAccessionNumber() {
		if (!accessionNumbers.isEmpty()) {
			// Use the first accessionnumber for the sequence
			return Optional.of(accessionNumbers.get(0));
		}
		return Optional.empty();
	}

	public void addSpeciesAndMirna(String species, String mirnaName) {
		addSpeciesAndMirna(species, mirnaName, Optional.empty());
	}

	/**
	 * A null mirnaName still registers the species, so it shows up in createResource; a duplicate
	 * name is not added twice. A given accession number is appended to the list passed to the
	 * constructor.
	 */
	public void addSpeciesAndMirna(String species, String mirnaName, Optional<String> accessionNumber) {
		Collection<String> names = speciesToMirna.get(species);
		if (names == null) {
			names = new ArrayList<>();
			speciesToMirna.put(species, names);
		}
		if (mirnaName != null) {
			if (!names.contains(mirnaName)) {
				names.add(mirnaName);
			}
		}
		accessionNumber.ifPresent(accessionNumbers::add);
	}

}
