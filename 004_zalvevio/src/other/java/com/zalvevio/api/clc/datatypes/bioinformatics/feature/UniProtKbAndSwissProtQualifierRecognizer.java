/*
 * Links /db_xref qualifiers that carry the "UniProtKB/Swiss-Prot" prefix to UniProt entry pages,
 * and uses that same string as both its short name and its database prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * This qualifier recognizer recognises /db_xref="UniProtKB/Swiss-Prot:"-qualifiers and links to the UniProtKB database. 
 *
 * @see DbQualifier
 */
public class UniProtKbAndSwissProtQualifierRecognizer extends QualifierRecognizer 
{
	@Override
	public String getUrl(String qualifierValue) 
	{
		// The qualifier value is appended as it stands, so an accession such as P12345 goes
		// straight after the entry path.
		return "https://www.uniprot.org/entry/" + qualifierValue;
	}

	@Override
	public String getShortName() 
	{
		return "UniProtKB/Swiss-Prot";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys()
	{
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() 
	{
		return Optional.of("UniProtKB/Swiss-Prot");
	}
}
