/*
 * Fetches sequences and search summaries from NCBI Entrez services by building requests with
 * NcbiQueryBuilder and parsing the returned text or XML. getSums registers a search on the Entrez
 * history server when offset is 0, then pages through ESUMMARY results using generateSummaryList
 * and downloadSummary, which retries transient failures. getSeqs splits accessions into batches of
 * 500 and passes all batch queries to one GenbankMultiReader, while getSimpleSeqs and
 * getSnpSequences fetch FASTA directly. The stop flag and the shared downloadStream field let
 * stopDownload interrupt work by closing the current stream, and the fetch methods check stop and
 * return null once it is set.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.io.ListSequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.clc.io.parser.GenbankMultiReader;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.clc.search.SeqDbQuery;
import com.zalvevio.api.clc.search.SeqDbSearchResult;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenbankTools extends GenbankToolsBase implements SeqDbTools{

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "GenbankTools"); 
    private static final int MAX_NCBI_SIZE = 10000;
    private static final String PHRASE_NOT_FOUND    = "PhraseNotFound";
    private static final String FIELD_NOT_FOUND     = "FieldNotFound";
    private static final String COUNT               = "Count";
    private static final String OUTPUT_MESSAGE      = "OutputMessage";
    protected static final String DOC_SUM             = "DocSum";
    private static final String WEB_ENV                 = "WebEnv";
    private static final String QUERY_KEY               = "QueryKey";
    private static final String ERROR                   = "ERROR";
    private static final String CAPTION                 = "Caption";
    private static final String TITLE                   = "Title";
    private static final String ACCESSION_VERSION       = "AccessionVersion";
    private static final String UPDATE_DATE             = "UpdateDate";
    private static final String LENGTH                  = "Length";
    
    
    
    
    /**
     * Reassigned by every direct fetch and by downloadSummary, so stopDownload closes whichever
     * request stream is current at that moment; it is per instance, not per call.
     */
    protected InputStream downloadStream;
    /**
     * Nothing in this class resets this flag, so after stopDownload every later fetch on the same
     * instance returns null at its first check.
     */
    protected boolean stop = false;
    /**
     * Holds the sequences of the latest getSeqs call; getNumDownloaded reads its count, so
     * progress can be polled while parsing is still running.
     */
    private ListSequenceConsumer consumer = null;
    private GenbankMultiReader gbp = null;
    private List<String> warnings = CreateList.of();
    /**
     * Set by getSeqs to the number of requested ids, counted before duplicates are dropped; it is
     * used only for the throughput text.
     */
    private int totalNumberToDownload = 0;
    protected final ApplicationContext ctx;
    
    /**
     * Built once in the constructor and shared by every XML parse in getSums and downloadSummary.
     */
    private DocumentBuilderFactory documentBuilderFactory = null;
    
    
    public GenbankTools(ApplicationContext ctx){
    	this.ctx = ctx;
    	this.documentBuilderFactory = createFactoryWithNoDTDValidation();
    }
    
    
	/**
     * Creates a document builder factory that disables DTD loading.
     * This mean that everything will be parsed and the DTD for the 
     * document will NOT be loaded from external sources.
     * @return a new {@link DocumentBuilderFactory} with no DTD scanning. 
     */
    private DocumentBuilderFactory createFactoryWithNoDTDValidation(){
        // The three features stop the parser from loading an external DTD and from resolving
        // external general and parameter entities, so parsing a reply makes no further fetches. If
        // the parser rejects a feature, the failure is logged and the factory is still returned
        // with whatever was set before it.
        DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
        try {
            newInstance.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            newInstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
            newInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e){
            LOGGER.warn("Failed to disable DTD scanning", e);
        }
        return newInstance;
    }
    
    
    @Override
    public void stopDownload(){
        try {
            // The flag is set before the close, so a method that resumes after its stream is
            // closed sees stop and returns null rather than carrying on.
            stop = true;
            if (downloadStream != null){
                downloadStream.close();
            }
        }
        catch (IOException e) { // ok... we just want to stop it.
        }
    }
    
    @Override
    public int getNumDownloaded(){
        if (consumer != null){
            return consumer.consumedSequenceCount();
        }
        return 0;   
    }
  
    @Override
    public String getThroughputDescription(){
        // Reads, for example, "120 of 1200": the consumer's current count against the size of the
        // last getSeqs request.
        return getNumDownloaded() + " of " + totalNumberToDownload;
    }
 
    private String getDefaultReturnType(String db){
        // The efetch rettype is chosen case-insensitively: "gbwithparts" for nuccore or
        // nucleotide, "gb" for nucest, and "gp" for any other database name.
        String rt = "gp";
    	if (db.equalsIgnoreCase("nuccore") || db.equalsIgnoreCase("nucleotide")){
            rt = "gbwithparts";
        }
        else if (db.equalsIgnoreCase("nucest")){
            rt = "gb";
        }
        return rt;   
    }
    
    @Override
    public List<Sequence> getSeqs(String db, String[] ids) throws MalformedURLException, IOException, ParseException, PersistenceException, NcbiQueryException{
        String returnType = getDefaultReturnType(db);
        if (stop){
            return null;
        }
        
        // Do chunks of 500
        List<NcbiQueryBuilder> qb = new ArrayList<NcbiQueryBuilder>();
        totalNumberToDownload = ids.length;
        
        int numleft = ids.length;
        int offset = 0;
        int sizeOfChunk = 500;
        // Example with 1200 ids: the loop builds chunks from index 0 and 500, leaving numleft 200,
        // and the final copy takes ids 1000 to 1199. With exactly 500 ids the loop does not run
        // and one chunk of 500 is built. Zero ids still yield one query with an empty id list. The
        // source offset uses the literal 500, which must match sizeOfChunk.
        while(numleft > sizeOfChunk){
            // Do size of chunk
            String[] tmp = new String[sizeOfChunk];
            System.arraycopy(ids, offset*500, tmp, 0, sizeOfChunk);
            qb.add(getQueryBuilder(db, tmp, returnType));
            
            offset++;
            numleft -= sizeOfChunk;
        }
        String[] tmp = new String[numleft];
        System.arraycopy(ids, offset*500, tmp, 0, numleft);
        qb.add(getQueryBuilder(db, tmp, returnType));

        if (stop){
            return null;
        }
        
        // A fresh consumer is installed before parsing so that getNumDownloaded counts only this
        // call's sequences.
        consumer = new ListSequenceConsumer();
        gbp = new GenbankMultiReader(qb, ctx);
        try {
            // Warnings are reset for each call and then receive only the reader's warnings, when
            // it reports any.
            warnings = new ArrayList<String>();
            try {
                gbp.parse(consumer);
                List<String> warnings2 = gbp.getWarnings();
                if (Null.length(warnings2) > 0) {
                	warnings.addAll(warnings2);
                }
            } catch (InterruptedException e1) {
                // "OK". Just do not return the downloaded sequences
                return null;
            }

    		// Drop entries whose accession was already seen
    		Set<String> seen = new HashSet<String>();   		
    		
            // Only the first sequence for each accession is kept; later duplicates are removed in
            // place from the consumer's list, and that same list is what the method returns.
            for (final Iterator<Sequence> it = consumer.getList().iterator();it.hasNext();) {
           	 Sequence candidate =it.next();
           	 if (seen.contains(candidate.getAccession())) { 
           		 it.remove(); 
           	 } else {
           		 seen.add(candidate.getAccession());
           	 }
           	
           	 
               // Between startNoUndoBlock and endNoUndoBlock, the history is cleared and replaced
               // by one entry that names the source database in its display form.
               candidate.startNoUndoBlock();
               candidate.clearHistory();
               candidate.addHistory(new HistoryEntry("Imported from " + DatabaseChoice.getUserFriendlyName(db), ctx));
               candidate.endNoUndoBlock();
           }
            
            
            
        } catch(RuntimeException ex){
        	// Any RuntimeException from parsing or from the loop above is rethrown as a
        	// ParseException at offset 0, quoting the reader's last line when one is available.
        	LOGGER.error("Caught exp. Propagated as parseExp",ex);
            String ls = gbp.getLastLine();
            if (ls != null) {
                throw new ParseException("Parse Error. Last read line: \"" + ls + "\"",0);
            } else {
                throw new ParseException("Parse Error.",0);
            }
        }
        
      
        if (stop){
            return null;
        }
        return consumer.getList();
    }
  
    // Only returns a query builder...
    private NcbiQueryBuilder getQueryBuilder(String db, String[] ids, String returnType) throws IOException, NcbiQueryException{
        // The ids are joined with commas and no trailing separator, e.g. {"A1","B2"} gives
        // "A1,B2".
        StringBuffer idBuffer = new StringBuffer();
        for (int i=0;i<ids.length;i++){
            idBuffer.append(ids[i]);
            if (i < ids.length -1){
                idBuffer.append(',');
            }
        }
        
        // Builds an EFETCH request in text mode; nothing is sent here, because GenbankMultiReader
        // runs the queries later.
        NcbiQueryBuilder query = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.getDbFromString(db))
                .param("rettype", returnType)
                .param("retmode", "text")
                .param("id", idBuffer.toString());
    	return query;
    }

    
    
    
    /** From a list of entrez ids, retrieves a list of snp sequences, if any **/
    public List<Sequence> getSnpSequences(String[] ids) throws IOException, ParseException, PersistenceException, InterruptedException, NcbiQueryException {
        if (stop){
            return null;
        }
        List<Sequence> toReturn = new ArrayList<Sequence>();
        
        // One SNP request is sent for each id, in order, and their results are concatenated before
        // duplicates are dropped.
        for (int i=0;i< ids.length;i++){
        	toReturn.addAll(getOneSnpSeq(ids[i]));
        }

        // Drop entries whose name was already seen
   		Set<String> seen = new HashSet<String>();   		
        
        // Unlike getSeqs, duplicates here are detected by sequence name, and the first occurrence
        // is kept.
        for (final Iterator<Sequence> it = toReturn.iterator();it.hasNext();) {
        	 Sequence candidate =it.next();
        	 if (seen.contains(candidate.getName())) { 
        		 it.remove(); 
        	 } else {
        		 seen.add(candidate.getName());
        	 }
        	
        	
            candidate.startNoUndoBlock();
            candidate.clearHistory();
            candidate.addHistory(new HistoryEntry("Imported from GenBank", ctx));
            candidate.endNoUndoBlock();
        }
        
        
        return toReturn;
    }

    private List<Sequence> getOneSnpSeq(String id) throws MalformedURLException, IOException, ParseException, InterruptedException, NcbiQueryException{

        // Requests a FASTA report from the SNP database in text mode for a single id.
        NcbiQueryBuilder query = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.SNP)
                .param("id",id)
                .param("report","FASTA")
                .param("retmode", "text");
        
        if (stop){
            return null;
        }
        // The stream is stored in the shared field so stopDownload can close it while FastaReader
        // is reading.
        downloadStream = query.finish();
        if (stop) {
            return null;
        }
        
        ListSequenceConsumer consumer = new ListSequenceConsumer();
        
        FastaReader.parse(new InputStreamReader(downloadStream), consumer);
        if (stop) {
            return null;
        }

        downloadStream.close();
        return consumer.getList();      
    }

    

    
    @Override
    public List<Sequence> getSimpleSeqs(String db, String[] ids, Component parent) throws MalformedURLException, IOException, ParseException, PersistenceException, DataFormatException, InterruptedException, NcbiQueryException {
    	// Plain FASTA for all ids goes in one request; unlike the GenBank path, there is no
    	// batching, no retmode parameter and no duplicate removal.
    	String returnType = "fasta";
        if (stop){
            return null;
        }       
        
        StringBuffer idBuffer = new StringBuffer();
        for (int i=0;i<ids.length;i++){
            idBuffer.append(ids[i]);
            if (i < ids.length -1){
                idBuffer.append(',');
            }
        }
        
        NcbiQueryBuilder query = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.getDbFromString(db))
                .param("rettype", returnType)
                .param("id", idBuffer.toString());
        
        if (stop){
            return null;
        }
        downloadStream = query.finish();
        if (stop) {
            return null;
        }
        
        ListSequenceConsumer consumer = new ListSequenceConsumer();
        
        // FASTA records are parsed straight from the network stream into a local consumer, so
        // getNumDownloaded does not track this call.
        FastaReader.parse(new BufferedReader(new InputStreamReader(downloadStream)), consumer);
        if (stop) {
            return null;
        }

        downloadStream.close();
        return consumer.getList();      
    }


    @Override
    public boolean hasAlternativeFormat() {
        return true;
    }
 

    
    
    @Override
    public SeqDbSearchResult getSums(SeqDbQuery query, int offset, int number) 
        throws SAXException, ParserConfigurationException, IOException, NcbiQueryException{    	
    	// Only EntrezQuery is handled; any other query type reaches the NcbiQueryException at the
    	// end.
    	if (query instanceof EntrezQuery){
            EntrezQuery eq = (EntrezQuery) query;
            List<String> warnings = new ArrayList<String>();
            List<String> notInField = new ArrayList<String>();
            List<String> outOfRange = new ArrayList<String>();
            // On the first page, ESEARCH with the history option and retmax 1 makes the server
            // keep the full result set; the hit count, query key and WebEnv are stored on eq so
            // later pages can reuse them. On later pages the warning and not-found lists stay
            // empty.
            if (offset == 0){
                int total = 0;
                // We add the query to the Entrez History Server
                NcbiQueryBuilder requestHistoryQuery = new NcbiQueryBuilder(NcbiTool.ESEARCH, NcbiDatabase.getDbFromString(eq.getDb()))
                        .param("retmax", 1)
                        .param("term", eq.getQuery())
                        .param("idtype", "acc")
                        .useHistory();
                
                
                DocumentBuilder build = documentBuilderFactory.newDocumentBuilder();
                InputStream xmlin = requestHistoryQuery.finish();
                Document doc = build.parse(xmlin);
                xmlin.close();
                try {
                    // If Count is not a valid integer, total stays 0 and the query is recorded as
                    // having no hits.
                    total = Integer.parseInt(getStringElement(doc, COUNT));
                }
                catch (NumberFormatException e){
                }   
                String qk = getStringElement(doc, QUERY_KEY);
                String we = getStringElement(doc, WEB_ENV);
                warnings = getElementStringList(doc, OUTPUT_MESSAGE);
                notInField = getElementStringList(doc, FIELD_NOT_FOUND);
                outOfRange = getElementStringList(doc, PHRASE_NOT_FOUND);

                eq.addHistoryInfo(total, qk, we);
            }

            // Clamps the page to the hits that remain, e.g. 95 hits, offset 90 and number 20 give
            // num 5. A zero or negative num makes generateSummaryList return an empty list.
            int num = Math.min(number, eq.getTotalNumHits() - offset);
            
            // Large pages are fetched in pieces of 10000: num 25000 gives requests at offset and
            // offset+10000 for 10000 each, then 5000 at offset+20000.
            int parts = 10000;
            List<SeqDbSummary> sums = new ArrayList<SeqDbSummary>();
            if (num > parts){
                int i = 0;
                while (i < num/parts){
                    sums.addAll(generateSummaryList(eq.getDb(), eq.getWebEnv(), eq.getQueryKey(), offset + i*parts, parts));
                    i++;
                }
                if (i*parts < num){
                    sums.addAll(generateSummaryList(eq.getDb(), eq.getWebEnv(), eq.getQueryKey(), offset + i*parts, num-i*parts));
                }
                
            }
            else {
                sums.addAll(generateSummaryList(eq.getDb(), eq.getWebEnv(), eq.getQueryKey(), offset, num));
            }
            // A stop during the summary downloads discards the result, even though all requests
            // have finished.
            if (stop){
                return null;
            }
            return new SeqDbSearchResult(notInField, warnings, sums, eq.getTotalNumHits(), outOfRange);
        
        }
        throw new NcbiQueryException("Should not be called with this kind of query");
    }

    private List<String> getElementStringList(Document doc, String tags){
        return toStringList(doc.getElementsByTagName(tags));        
    }
    

    
    private String getStringElement(Document doc, String tag){
        // Returns the text of the first child of the first element with this tag.
        return ((Element) doc.getElementsByTagName(tag).item(0)).getChildNodes().item(0).getNodeValue();
    }
    
    
    /**
     * Merges the items of every node into one map from its Name attribute to its text, so a later
     * item with the same Name overwrites an earlier one.
     */
    protected static Map<String,String> getAttributes(NodeList nodes){
        HashMap<String,String> toReturn = new HashMap<String, String>();
        for (int i=0;i<nodes.getLength();i++){
            getAttributes(toReturn, nodes.item(i));
        }
        return toReturn;
    }
    
    private static void getAttributes(Map<String,String> toReturn, Node node){
        // Nodes without attributes, such as whitespace text, are skipped, and an element without
        // children adds no entry.
        if (node.hasAttributes()){
            Node nname = node.getAttributes().getNamedItem("Name");
            String attribute = nname.getNodeValue();
            if (node.hasChildNodes()){
                // There is a single value
                String value = node.getChildNodes().item(0).getNodeValue();
                toReturn.put(attribute, value);
            }
        }
    }
    
    /**
     * Collects the first-child text of each node, skipping null or whitespace-only values.
     */
    private static List<String> toStringList(NodeList nodes){
        List<String> toReturn = new ArrayList<String>();
        for (int i=0;i<nodes.getLength();i++){
            String s = nodes.item(i).getChildNodes().item(0).getNodeValue();
            if (s != null){
                if (s.trim().length() > 0){
                    toReturn.add(s);
                }
            }
        }
        return toReturn;
    }
    
    protected List<? extends SeqDbSummary> generateSummaryList(String db, String webEnv, String queryKey, int offset, int num) throws FactoryConfigurationError, IOException, ParserConfigurationException, SAXException, NcbiQueryException{
        List<GenbankSummary> summaries = new ArrayList<GenbankSummary>();

        if (num > 0){
            // The first attempt is followed by up to three retries, each after a 2 second pause,
            // so there are at most four requests. An interrupt during the pause restores the
            // thread's interrupt flag and the retry loop continues.
            int retriesLeft = 3;
            DownloadResult dr = downloadSummary(db, webEnv, queryKey, offset, num);
            while (dr.getStatus() == Status.RETRIABLE_ERROR && retriesLeft-- > 0){
                dr.logProblems(offset, offset+num-1);
                LOGGER.warn("Retrying fetching summaries for range [" + offset + ":" + (offset+num-1) + "]");
                try {
                	Thread.sleep(2000);
                } catch (InterruptedException e) {
                	Thread.currentThread().interrupt();
                }
                dr = downloadSummary(db, webEnv, queryKey, offset, num);                
            }
            
            // A fatal result, or a retriable one still failing after the retries, is logged and
            // thrown.
            if (dr.getStatus() != Status.ALL_OK){
                dr.throwProblems(offset, offset + num - 1);
            }
            
            // Each DocSum node's child items are mapped by Name; Caption becomes the accession,
            // AccessionVersion the id, and Title the definition.
            NodeList nl = dr.getChildren();
            for (int j=0;j<nl.getLength();j++){
                final Node notHere = nl.item(j);
                Map<String, String> attrs = getAttributes(notHere.getChildNodes());
                GenbankSummary sum = new GenbankSummary();
                sum.accession = attrs.get(CAPTION);
                sum.definition = attrs.get(TITLE);
                sum.id = attrs.get(ACCESSION_VERSION);
                sum.db = db;
                sum.updateDate = attrs.get(UPDATE_DATE);
                sum.length = attrs.get(LENGTH);
                summaries.add(sum);
            }
        }
        return summaries;
    }

    /**
     * Joins ids with commas, the same format getQueryBuilder builds for arrays.
     */
    protected String makeIdStr(List<String> ids){
        StringBuffer idstr = new StringBuffer();
        for (Iterator<String> it = ids.iterator();it.hasNext();) {
            idstr.append(it.next());
            if (it.hasNext()) {
                idstr.append(",");
            }
        }
        return idstr.toString();
    }

 
    /**
     * The retry loop in generateSummaryList repeats only on RETRIABLE_ERROR; FATAL_ERROR is thrown
     * at once.
     */
    private enum Status { RETRIABLE_ERROR, FATAL_ERROR, ALL_OK };
    /**
     * Holds the outcome of one ESUMMARY request: the DocSum nodes on success, or an IOException or
     * server error text on failure.
     */
    private class DownloadResult {
        private NodeList children;
        private IOException exception;
        private String errMsg;
        private Status status;

        public DownloadResult(Status status, IOException e) {
            this.status = status;
            this.exception = e;
            this.errMsg = null;
        }

        public DownloadResult(Status status, String errMsg) {
            this.status = status;
            this.exception = null;
            this.errMsg = errMsg;
        }

        public DownloadResult(NodeList children) {
            this.status = Status.ALL_OK;
            this.children = children;
        }
        public NodeList getChildren() {
            return children;
        }

        Status getStatus() {
            return status;
        }
        
        public void logProblems(int start, int end) {        
            LOGGER.error("Found no results - [" + start + ":" + end + "]");
            if (errMsg != null) {
                LOGGER.error("Error was:\n" + errMsg);
            }
        }
        
        /**
         * This method always throws: the stored IOException if there is one, otherwise an
         * NcbiQueryException naming the range.
         */
        public void throwProblems(int start, int end) throws IOException,NcbiQueryException {
            logProblems(start, end);
            if (exception != null) {
                throw exception;
            }
            throw new NcbiQueryException("No results found for elements [" + start + ":" + end + "]");
        }
        
    }
    
    
    /**
     * Sends one ESUMMARY request against the stored history result set for retmax records starting
     * at retstart, and classifies the reply instead of throwing for network errors.
     */
    private DownloadResult downloadSummary(String db, String webEnv, String queryKey, int offset, int maxNum) throws SAXException, ParserConfigurationException, NcbiQueryException{
        NcbiQueryBuilder query = new NcbiQueryBuilder(NcbiTool.ESUMMARY, NcbiDatabase.getDbFromString(db))
                .param("WebEnv", webEnv)
                .param("query_key", queryKey)
                .param("retstart", offset)
                .param("retmax", maxNum);
        try{
            DocumentBuilder build = documentBuilderFactory.newDocumentBuilder();
            downloadStream = query.finish();
            Document doc = build.parse(downloadStream);
            NodeList docs = doc.getElementsByTagName(DOC_SUM);
            // A reply with no DocSum is read for its ERROR text; any message other than one
            // containing "Result not ready" is fatal, while that message or no message counts as
            // retriable.
            if (docs.getLength() == 0){
                String errorMsg = getStringElement(doc, ERROR);
                if (errorMsg != null && !errorMsg.contains("Result not ready")) {
                    return new DownloadResult(Status.FATAL_ERROR, errorMsg);
                } else {
                    if (errorMsg == null) {
                        errorMsg = "No Error Message";
                    }
                    return new DownloadResult(Status.RETRIABLE_ERROR, errorMsg);
                }
            }
            return new DownloadResult(docs);
        } 
        catch (IOException e) {
            return new DownloadResult(Status.RETRIABLE_ERROR, e);
        } finally {
            // The stream is closed on every path, including failures, and a close error is
            // ignored.
            if (downloadStream != null){
                try {
                    downloadStream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }
    

 	
}
