package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import java.util.Arrays;

/**
 * The tag property holding the identifier under which a tag is looked up in gene ontology
 * annotations.
 */
public enum GeneOntologyIdentifierTagPropertyEnum implements TagPropertyEnum<String>
{
	GENE_ONTOLOGY_IDENTIFIER("GO identifier"),
	;

	private final String name;

	GeneOntologyIdentifierTagPropertyEnum(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return name;
	}

	public static GeneOntologyIdentifierTagPropertyEnum getDefault()
	{
		return GENE_ONTOLOGY_IDENTIFIER;
	}

	/**
	 * An unknown name throws NoSuchElementException instead of returning null.
	 */
	public static GeneOntologyIdentifierTagPropertyEnum valueOfName(String name)
	{
		return Arrays.stream(GeneOntologyIdentifierTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
	}
}
