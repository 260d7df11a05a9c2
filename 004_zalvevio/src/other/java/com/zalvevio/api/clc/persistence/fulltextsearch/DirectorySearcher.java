/*
 * Runs a Lucene query over an index directory and turns one page of its ranked hits into
 * FullTextSearchResult objects. search opens a read-only IndexSearcher, asks for enough top hits
 * to cover offset plus limit, and skips the first offset of them. Each remaining hit's stored
 * fields are read by fixed names through the private helpers. The searcher is closed in every
 * case.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

public class DirectorySearcher {

	public static FullTextSearchResult[] search(Directory directory, Query q, int offset, int limit) throws CorruptIndexException, IOException, ParseException {
		IndexSearcher indexSearcher = null;
		try {
			indexSearcher = new IndexSearcher(directory, true);

			// The initial capacity is capped at 1024 so a huge limit does not preallocate a huge
			// list; a negative limit makes this constructor throw.
			List<FullTextSearchResult> resultList = new ArrayList<FullTextSearchResult>(Math.min(1024, limit));
			// Asks for offset plus limit hits, with the sum capped at Integer.MAX_VALUE: offset 10
			// and limit 20 asks for 30, while offset 10 and limit Integer.MAX_VALUE asks for
			// Integer.MAX_VALUE. No filter is applied.
			TopDocs collector = indexSearcher.search(q, null, offset + Math.min(limit, Integer.MAX_VALUE - offset));
				
			// With fewer hits than the offset there is no page to return; for example, offset 30
			// with 25 hits gives an empty array.
			if (collector.scoreDocs== null || collector.scoreDocs.length <= offset)
				return new FullTextSearchResult[0];
	   	    
			// At most limit entries are left after the offset, because the search returned no more
			// than offset plus limit hits.
			for (int i = offset; i < collector.scoreDocs.length; i++) {
				ScoreDoc scoreDoc = collector.scoreDocs[i];
				resultList.add(createSearchResultFromDocument(indexSearcher.doc(scoreDoc.doc), scoreDoc.score));
			}
	        
			return resultList.toArray(new FullTextSearchResult[resultList.size()]);
		} finally {	
			// The searcher stays null if its constructor threw, so the check avoids a
			// NullPointerException in finally.
			if (indexSearcher != null)
				indexSearcher.close();
		}
	}

	private static FullTextSearchResult createSearchResultFromDocument(Document d, float score) {    		
		String id = d.get("id");
		String name = d.get("name");
		boolean existance = IndexSerializer.deserializeExistence(d.get("doesnotexist"));
		String path = getPath(d);
		String type = getType(d);
		String subType = getSubType(d);
		List<TransportMetadataAssociation> metadataAssociations = createMetadataAssociations(d);

		return new FullTextSearchResult(id, score, name, path, existance, type, subType, metadataAssociations);
	}

	private static List<TransportMetadataAssociation> createMetadataAssociations(Document d) {
		// Builds one association for each stored value of the field, in stored order.
		return Stream.of(d.getValues("metadatarowrefrole"))
				     .map(row_ref_role -> IndexSerializer.deserializeRowReferenceAndRole(row_ref_role))
				     .collect(Collectors.toList());
	}
	
	private static String getPath(Document d) {
		String[] values = d.getValues("path");
		// Arrays.asList is a view that writes through to the array, so the reversal changes values
		// itself; stored ["c","b","a"] is joined below as "a/b/c".
		Collections.reverse(Arrays.asList(values));
		return String.join("/", values);
	}

	private static String getType(Document d) {
		return d.get("fqtype");
	}

	private static String getSubType(Document d) {
		return d.get("subtype");
	}
}
