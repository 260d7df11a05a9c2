package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Tools for one sequence database. Instances come from SeqDbToolsFactory or
 * SearchObject.getSeqDbTools.
 */
public interface SeqDbTools {
    void stopDownload();
    /**
     * Downloads may be interrupted, so callers must handle InterruptedException as well as parse
     * and I/O failures.
     */
    List<Sequence> getSeqs(String db, String[] ids) throws MalformedURLException, IOException, ParseException, PersistenceException, InterruptedException;
    int getNumDownloaded();

    /**
     *
     * @param db name of the database to download from
     * @param ids IDs of the sequences to download in the given db
     * @throws MalformedURLException
     * @throws IOException
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    List<Sequence> getSimpleSeqs(String db, String[] ids, Component parent) throws MalformedURLException, IOException, ParseException, PersistenceException, DataFormatException, InterruptedException;
    boolean hasAlternativeFormat();
    /**
     * Fetches the summaries for one query; offset and limit are passed through, and the result
     * carries errors, warnings and the hit total separately.
     */
    SeqDbSearchResult getSums(SeqDbQuery q, int offset, int limit) throws SAXException, ParserConfigurationException, IOException;
    String getThroughputDescription();

}
