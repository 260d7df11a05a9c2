/*
 * Runs a Lucene query against an index directory and returns one page of hits as id/score pairs
 * read from each hit's stored "id" field.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

public class DirectorySearcher {

    /**
     * Requests the top offset+maxNumberOfIds hits and skips the first offset. Example: offset 20,
     * max 10 requests 30 and returns entries 20 to 29, or fewer if fewer hits exist.
     */
    public static IdScore[] search(Directory directory, Query luceneQuery, int offset, int maxNumberOfIds) throws CorruptIndexException, IOException, ParseException {
        // Opens a read-only searcher for each call; the finally block below closes it even when
        // the search throws.
        IndexSearcher indexSearcher = new IndexSearcher(directory, true);
        IdScore[] toBeReturned;
        try {
            List<IdScore> idList = new ArrayList<IdScore>();
            TopDocs docs = indexSearcher.search(luceneQuery, null, offset + maxNumberOfIds);
            // An offset at or past the hit count yields an empty array.
            if (docs.scoreDocs != null && docs.scoreDocs.length > offset) {
                for (int i = offset; i < docs.scoreDocs.length; i++) {
                    ScoreDoc doc = docs.scoreDocs[i];
                    String id = indexSearcher.doc(doc.doc).get("id");
                    idList.add(new IdScore(id, doc.score));
                }
                toBeReturned = idList.toArray(new IdScore[idList.size()]);
            } else {
                toBeReturned = new IdScore[] {};
            }
        } finally {
            if (indexSearcher != null) {
                indexSearcher.close();
            }
        }
        return toBeReturned;
    }
}
