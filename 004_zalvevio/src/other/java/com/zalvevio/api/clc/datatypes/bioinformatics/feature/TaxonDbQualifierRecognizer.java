package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * This qualifier recognizer recognises /db_xref="taxon:"-qualifiers and links to the Taxonomy database on NCBI. 
 *
 * @see DbQualifier
 */
public class TaxonDbQualifierRecognizer extends QualifierRecognizer
{
	@Override
	public String getUrl(String qualifierValue)
	{ 
		// The value is appended without encoding. For example, 9606 gives "...wwwtax.cgi?id=9606".
		return "https://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + qualifierValue;
	}

	@Override
	public String getShortName() 
	{
		return "taxon";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys()
	{
		// Only db_xref qualifiers are recognized. The "taxon" prefix below narrows them further.
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() 
	{
		return Optional.of("taxon");
	}
}
