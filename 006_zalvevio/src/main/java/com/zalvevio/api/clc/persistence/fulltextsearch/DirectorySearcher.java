/*
 * Runs a Lucene query and turns one page of the ranked hits into FullTextSearchResult objects.
 * Each hit's stored fields id, name, doesnotexist and metadatarowrefrole are read back and decoded
 * through IndexSerializer.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class DirectorySearcher {

	/**
	 * Lucene is asked for the top start+max hits and only those from index start onward are kept.
	 * Example: start 10, max 20 gives end 30 and returns hits 10 to 29, or fewer if the index has
	 * fewer matches.
	 */
	static FullTextSearchResult [] search(IndexSearcher is, LuceneQuery query, int start, int max) throws CorruptIndexException, IOException, ParseException {
		// Initial capacity is capped at 1024 so a very large max does not allocate a large list up
		// front.
		List<FullTextSearchResult> results = new ArrayList<>(Math.min(1024, max));
		// Caps the sum at Integer.MAX_VALUE: start 5 with max Integer.MAX_VALUE gives end
		// Integer.MAX_VALUE instead of overflowing.
		int end = start + Math.min(max, Integer.MAX_VALUE - start);
		TopDocs rs = is.search(query.getLuceneQuery(), end);
		
		ScoreDoc[] scoreDocs = rs.scoreDocs;
		// With start at or beyond the number of hits, an empty array is returned.
		if (scoreDocs != null && scoreDocs.length > start) {
			for (int i = start; i < scoreDocs.length; i++) {
				ScoreDoc scoreDoc = rs.scoreDocs[i];
				Document document = is.doc(scoreDoc.doc);
				results.add(createSearchResultFromDocument(document, scoreDoc.score));
			}
			return results.toArray(new FullTextSearchResult[results.size()]);
		} else {
			return new FullTextSearchResult[0];
		}
	}

	private static FullTextSearchResult createSearchResultFromDocument(Document document, float score) {
		String id = document.get("id");
		String name = document.get("name");
		// A missing doesnotexist field reads as an existing element.
		boolean exists = IndexSerializer.deserializeExistence(document.get("doesnotexist"));
		List<TransportMetadataAssociation> associations = createMetadataAssociations(document);
		FullTextSearchResult result = new FullTextSearchResult(id, score, name, exists, associations);
		return result;
	}

	private static List<TransportMetadataAssociation> createMetadataAssociations(Document document) {
		// The field repeats, one value per association; each value holds a row reference and a
		// role.
		String[] serializedRowReferences = document.getValues("metadatarowrefrole");
		return Stream.of(serializedRowReferences)
				.map(IndexSerializer::deserializeRowReferenceAndRole)
				.collect(Collectors.toList());
	}
}
