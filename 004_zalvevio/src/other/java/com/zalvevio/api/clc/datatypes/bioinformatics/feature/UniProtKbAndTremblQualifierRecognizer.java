/*
 * Links /db_xref qualifiers that carry the "UniProtKB/TrEMBL" prefix to UniProt entry pages, using
 * the same entry URL base as the Swiss-Prot recognizer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * This qualifier recognizer recognises /db_xref="UniProtKB/TrEMBL:"-qualifiers and links to the UniProtKB database. 
 *
 * @see DbQualifier
 */
public class UniProtKbAndTremblQualifierRecognizer extends QualifierRecognizer 
{
	@Override
	public String getUrl(String qualifierValue) 
	{
		// Only the prefix and short name tell TrEMBL qualifiers apart from Swiss-Prot ones,
		// because the accession alone picks the entry page.
		return "https://www.uniprot.org/entry/" + qualifierValue;
	}

	@Override
	public String getShortName() 
	{
		return "UniProtKB/TrEMBL";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys()
	{
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() 
	{
		return Optional.of("UniProtKB/TrEMBL");
	}
}
