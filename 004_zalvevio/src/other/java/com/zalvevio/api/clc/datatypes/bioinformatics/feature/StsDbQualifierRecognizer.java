package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * This qualifier recognizer recognises /db_xref="UniSTS:"-qualifiers and links to the UniSTS database on NCBI. 
 *
 * @see DbQualifier
 */
public class StsDbQualifierRecognizer extends QualifierRecognizer
{
	@Override
	public String getUrl(String qualifierValue) 
	{ 
		// The qualifier value is appended without encoding. For example, 12345 gives
		// "...sts.cgi?uid=12345".
		return "https://www.ncbi.nlm.nih.gov/genome/sts/sts.cgi?uid=" + qualifierValue;
	}

	@Override
	public String getShortName() 
	{
		return "UniSTS";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() 
	{
		// Only db_xref qualifiers are recognized. The prefix below narrows them to UniSTS entries.
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() 
	{
		return Optional.of("UniSTS");
	}
}
