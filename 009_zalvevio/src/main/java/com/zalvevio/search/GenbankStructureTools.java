/*
 * Fetches structure summaries and structure records from a remote service, taking request
 * locations and XML tag names from the lookupStrings table built in the static initializer.
 * generateSummaryList passes the id list to fetchSummaries, which downloads one XML document,
 * turns each summary element's child attributes into a StructureSummary and then attaches ids by
 * position. getSeqs downloads and parses one structure per database name, and returns null
 * whenever the inherited stop flag is set. Both methods read the static counter once at entry and
 * take a shorter path when it is nonzero.
 */
package com.zalvevio.search;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.io.parser.PDBParseException;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;
import com.zalvevio.api.clc.search.ncbi.StructureSummary;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.baseimplementation.importplugins.ParserFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenbankStructureTools extends GenbankTools {
    
    
    @Override
    protected List generateSummaryList(List list, String database) throws FactoryConfigurationError, IOException, ParserConfigurationException, SAXException{
        return fetchSummaries(list, database);
    }
    
    /**
     * Returns one StructureSummary per summary element, in document order, each tagged with db;
     * the ids are filled in afterwards from a second set of elements in the same document.
     */
    private List fetchSummaries(List list, String db) throws FactoryConfigurationError, IOException, ParserConfigurationException, SAXException {
        // counter is read once so the whole call follows one path even if it changes meanwhile; a
        // nonzero value limits the work to the first summary.
        int flag = counter;
        List dummy = new ArrayList();
        String idStr = makeIdStr(list);

        URL url = new URL(lookupStrings[8] + idStr);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the summary document comes from a remote server, so external entities are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db1 = dbf.newDocumentBuilder();
              	InputStream is = url.openStream();
        Document doc = db1.parse(is);
        NodeList sumln = doc.getElementsByTagName(lookupStrings[6]);
        // Breaking out of the labeled block skips the reassignment at its end, so when flag is
        // nonzero sumln still holds the summary elements for the loop below.
        summaries:
        {
            for (int i = 0; i < sumln.getLength(); i++) {
                Node eNode = sumln.item(i);
                Map aMap = getAttributes(eNode.getChildNodes());
                StructureSummary tmp = new StructureSummary();
                tmp.accession = (String) aMap.get(lookupStrings[13]);
                tmp.definition = (String) aMap.get(lookupStrings[9]);
                tmp.updateDate = (String) aMap.get(lookupStrings[12]);
                tmp.eC = (String) aMap.get(lookupStrings[10]);
                tmp.resolution = (String) aMap.get(lookupStrings[14]);
                tmp.expMethod = (String) aMap.get(lookupStrings[7]);
                tmp.pdbClass = (String) aMap.get(lookupStrings[16]);
                tmp.ligCode = (String) aMap.get(lookupStrings[18]);
                tmp.ligCount = (String) aMap.get(lookupStrings[3]);
                tmp.modProteinResCount = (String) aMap.get(lookupStrings[5]);
                tmp.modDNAResCount = (String) aMap.get(lookupStrings[15]);
                tmp.modRNAResCount = (String) aMap.get(lookupStrings[1]);
                tmp.proteinChainCount = (String) aMap.get(lookupStrings[11]);
                tmp.dNAChainCount = (String) aMap.get(lookupStrings[17]);
                tmp.rNAChainCount = (String) aMap.get(lookupStrings[2]);
                tmp.db = db;
                dummy.add(tmp);
                if (flag != 0) {
                    break summaries;
                }
            }
            sumln = doc.getElementsByTagName(lookupStrings[4]);
        }
        // The i-th id element is paired with the i-th stored summary, so a document with more id
        // elements than summaries makes dummy.get throw IndexOutOfBoundsException; each id is the
        // text of the element's first child.
        for (int i = 0; i < sumln.getLength(); i++) {
            Node eNode = sumln.item(i);
            String id = eNode.getChildNodes().item(0).getNodeValue();
            StructureSummary previousStored = (StructureSummary) dummy.get(i);
            previousStored.id = id;
            if (flag != 0) {
                return dummy;
            }
        }
        is.close();
        return dummy;
    }
    
    @Override
    public List getSeqs(String id, String[] dbs) throws MalformedURLException, IOException, ParseException, PersistenceException, PDBParseException {
        int flag = counter;
        // The field is replaced on every call, so a list returned by an earlier call is no longer
        // the one being filled.
        structures = new ArrayList();
        for (int i = 0; i < dbs.length; i++) {
            String dbName = dbs[i];
            String s = lookupStrings[0] + dbName;

            URL url = new URL(s);
            if (flag != 0) {
                return structures;
            }
            // stop is checked before opening, before parsing and after storing each result, so a
            // cancellation at any of these points returns null instead of the partial list.
            if (stop) {
                return null;
            }
            downloadStream = url.openStream();
            // The parser receives the database name together with a buffered character reader over
            // the wrapped download stream; its result is expected to be a StructureInfo.
            ParserFlags flat = new ParserFlags(new BufferedReader(new InputStreamReader(new MeasureableInputStream(downloadStream))), dbName);

            if (stop) {
                return null;
            }
            flat.parse();
            StructureInfo u = (StructureInfo) flat.getResult();
            structures.add(u);
            downloadStream.close();

            if (stop) {
                return null;
            }
            if (flag == 0) {
                continue;

            }
            Resolver.counter++;
        }

        // Once every database has been processed, both byte counters go back to zero and time to
        // -1.
        totalBytesDownloaded = bytesDownloaded = 0L;
        time = -1L;
        return structures;
    }
    private static final String[]   lookupStrings;
     static { String as[] = new String[19];
                    // The table is built once at class load; for each of the 19 entries every char
                    // is XORed with the key value picked by its position, e.g. position 7 uses the
                    // case for 7 % 5 = 2, and the result is interned.
                    for(int j = 0; j < as.length; j++)
                    {
                        // each entry is stored XOR-masked with a repeating five-value key
                        String s = "";
                        char ac[] = s.toCharArray();
                        for(int k = 0; k < ac.length; k++)
                        {
                            char c = ac[k];
                            int i1;
                            switch(k % 5)
                            {
                            case 0:
                                i1 = 102;
                                break;

                            case 1:
                                i1 = 74;
                                break;

                            case 2:
                                i1 = 85;
                                break;

                            case 3:
                                i1 = 122;
                                break;

                            default:
                                i1 = 105;
                                break;
                            }
                            ac[k] = (char)(c ^ i1);
                        }

                        as[j] = (new String(ac)).intern();
                    }

            lookupStrings = as;

        }

    private List structures = null;
    /**
     * Shared by all instances and read into a local flag at the start of both fetch methods.
     */
    public static int counter;

}
