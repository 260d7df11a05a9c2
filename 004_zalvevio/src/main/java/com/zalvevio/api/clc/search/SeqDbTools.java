/*
 * Declares the operations a sequence database backend offers: fetching sequences for an array of
 * ids in a named database, fetching paged search summaries for a query, and reporting or stopping
 * download progress. Implementations come from SeqDbToolsFactory, and SearchObject subclasses hand
 * them out through getSeqDbTools.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface SeqDbTools {
	
	public void stopDownload();
	
	public List<Sequence> getSeqs(String db, String[] ids)
	throws MalformedURLException, IOException, ParseException,
	PersistenceException, InterruptedException, NcbiQueryException;

	public int getNumDownloaded();

	public List<Sequence> getSimpleSeqs( String db, String[] ids, Component parent )
	throws MalformedURLException, IOException, ParseException, PersistenceException, DataFormatException, InterruptedException, NcbiQueryException;
	
	public boolean hasAlternativeFormat();
	
	/**
	 * start and num pick a window of the query's hits; the returned SeqDbSearchResult also carries
	 * a total hit count.
	 */
	public SeqDbSearchResult getSums(SeqDbQuery query, int start, int num)
	throws SAXException, ParserConfigurationException, IOException, com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
	public String getThroughputDescription();

}
