/*
 * Reads a BSML XML stream and turns it into one alignment, a list of sequences or a single
 * sequence. doImport builds a DOM, and getListOfSeqs makes one sequence per Seq-data element in
 * document order. recurse then walks the tree and hands each Sequence element the next of those
 * sequences, so that annotateSequence can name it, tag it with its id and attach features and
 * references. Pairing is by position only: the n-th Sequence element receives the residues of the
 * n-th Seq-data element. When exactly one Alignment-point-set exists, the annotated sequences are
 * looked up by id and calcStartPositions turns its attributes into a gap mask for the alignment
 * factory.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BsmlImportPlugin extends ImportPlugin {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BsmlImportPlugin");
    public static final String PLUGIN_GROUP = "free";
    /**
     * Tag whose first child holds the residue text of one sequence.
     */
    private static final String SEQ_DATA = "Seq-data";

    /**
     * Returns null when no Sequence element is found, and otherwise a one-element array holding
     * the alignment, the list or the single sequence. Only the alignment and the list get the file
     * name and a history entry here, because each sequence was already named and given history in
     * annotateSequence.
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity measurer) throws IOException, ParseException, PersistenceException {
        try {
            DocumentBuilder db = null;
            try {
                DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
                newInstance.setValidating(false);
                // External DTDs are not fetched, and validation is off as well, so a DOCTYPE
                // reference is not followed.
                newInstance.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Do not resolve external entities declared in the document
                newInstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
                newInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                db = newInstance.newDocumentBuilder();
            } catch (Exception e) {
                // Any failure while configuring the parser, including an unsupported feature name,
                // is logged and reported as a ParseException at offset 0.
                LOGGER.error("", e);
                throw new ParseException(e.getMessage(), 0);
            }
            Document document = db.parse(stream);
            // Residue data is read before the annotation walk because recurse consumes these
            // sequences through an iterator.
            List<Sequence> seqList = getListOfSeqs(document.getElementsByTagName(SEQ_DATA));

            // The returned list holds the same Sequence objects as seqList, now annotated, so the
            // alignment branch below also sees their names, ids and features.
            List<Sequence> objects = recurse(document.getDocumentElement(), seqList.iterator());
            NodeList alignPoints = document.getElementsByTagName("Alignment-point-set");
            int length = alignPoints.getLength();
            // Only a single point set yields an alignment; none or several fall back to returning
            // the sequences themselves.
            if (length == 1) {

                Node alignNode = alignPoints.item(0);
                Map<String, String> attrs = getAttributes(alignNode);
                // All three attributes are whitespace-separated lists. starts is shifted from
                // 1-based to 0-based, so a written value of 0 or below becomes negative, which
                // calcStartPositions reads as a gap.
                String[] seqIds = attrs.get("seqids").split("\\s+");
                int[] starts = toIntArray(attrs.get("starts").split("\\s+"), true);
                int[] seqLens = toIntArray(attrs.get("seglens").split("\\s+"), false);

                boolean firstSeqIsConsensus = false;
                String consensus = attrs.get("consensus");
                // A consensus value of "1" marks the first listed sequence as a consensus row that
                // has no entries in starts.
                if (consensus != null && "1".equals(consensus)) {
                    firstSeqIsConsensus = true;
                }

                // Keyed by the id annotation set in annotateSequence; if two sequences share an
                // id, the later one in document order wins.
                Map<Object, Sequence> seqMap = new HashMap<Object, Sequence>();
                for (Iterator<Sequence> iter = seqList.iterator(); iter.hasNext();) {
                    Sequence s = iter.next();
                    seqMap.put(s.getAnnotation("id"), s);
                }
                // The array has one slot per Seq-data element but is filled in seqids order, so
                // row i of the alignment is the i-th listed id, and an id with no matching
                // sequence leaves null in that row.
                Sequence[] seqs = new Sequence[seqList.size()];
                for (int i = 0; i < seqIds.length; i++) {
                    String seqId = seqIds[i];
                    seqs[i] = seqMap.get(seqId);
                }
                boolean[][] residues = calcStartPositions(seqLens, starts, seqs.length, firstSeqIsConsensus);
                int[] startPositions = new int[seqs.length];
                Arrays.fill(startPositions, 0);
                // Every row starts at column 0, so gaps come only from the residue mask.
                Alignment align = FactoryManager.getInstance().getAlignmentFactory().createAlignment(seqs, startPositions, residues);
                HistoryEntry entry = new HistoryEntry("Imported using " + getName(), getApplicationContext());
                align.addHistory(entry);
                align.startNoUndoBlock();
                align.setName(name);
                align.endNoUndoBlock();
                return new ClcObject[] { align };
            } else {
                // A document with no Sequence element gives null rather than an empty array.
                if (objects.isEmpty()) {
                    return null;
                } else if (objects.size() > 1) {
                    // Several sequences are wrapped in one list, in the order recurse met their
                    // Sequence elements.
                    SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                    for (Iterator<Sequence> iter = objects.iterator(); iter.hasNext();) {
                        Sequence s = iter.next();
                        slb.addSequence(s);
                    }
                    SequenceList sl = slb.finish();
                    sl.startNoUndoBlock();
                    sl.setName(name);
                    HistoryEntry entry = new HistoryEntry("Imported using " + getName(), getApplicationContext());
                    sl.addHistory(entry);
                    sl.endNoUndoBlock();
                    return new ClcObject[] { sl };
                } else {
                    // A lone sequence is returned as is and keeps the name taken from its title
                    // attribute rather than the file name.
                    return new ClcObject[] { objects.get(0) };
                }
            }

        } catch (SAXException e) {
            // SAX failures during parsing are reported with offset -1, whereas configuration
            // failures use 0.
            throw new ParseException(e.toString(), -1);
        }
    }

    /**
     * Builds a numSeqs by total-length mask in which true marks a residue and false a gap. starts
     * is laid out segment by segment, with one entry per non-consensus row. Example without
     * consensus: segLens 3 2, two rows, and written starts 1 0 4 1, which become 0 -1 3 0. Segment
     * one gives row 0 three residues and row 1 three gaps; segment two gives both rows two
     * residues.
     */
    private boolean[][] calcStartPositions(int[] segLens, int[] starts, int numSeqs, boolean firstSeqIsConsensus) {

        int sum = 0;
        for (int i = 0; i < segLens.length; i++) {
            sum += segLens[i];
        }
        // The sum of all segment lengths is the alignment width.
        boolean[][] residues = new boolean[numSeqs][sum];
        if (firstSeqIsConsensus) {
            // The consensus row is all residues and takes row 0, so the starts entries fill rows
            // from 1 onward.
            Arrays.fill(residues[0], true);
        }
        int startsIndex = 0;
        int alignIndex = 0;
        for (int k = 0; k < segLens.length; k++) {
            int segLen = segLens[k];
            if (firstSeqIsConsensus) {
                for (int i = 0; i < numSeqs - 1; i++) {
                    int start = starts[startsIndex + i];
                    for (int j = 0; j < segLen; j++) {
                        // Only the sign of start matters; its value as an offset is not used.
                        residues[i + 1][alignIndex + j] = start >= 0;
                    }
                }
                startsIndex += numSeqs - 1;
            } else {
                for (int i = 0; i < numSeqs; i++) {
                    int start = starts[startsIndex + i];
                    for (int j = 0; j < segLen; j++) {
                        residues[i][alignIndex + j] = start >= 0;
                    }
                }
                startsIndex += numSeqs;
            }
            // Moves to the first column of the next segment.
            alignIndex += segLen;
        }
        return residues;
    }

    /**
     * Parses each token with Integer.parseInt, so a non-numeric token throws
     * NumberFormatException. subtractOne turns 1-based positions into 0-based ones.
     */
    private int[] toIntArray(String[] parts, boolean subtractOne) {
        int[] intArray = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            intArray[i] = Integer.parseInt(part);
            if (subtractOne) {
                intArray[i]--;
            }
        }
        return intArray;
    }

    /**
     * Falls back to defaultValue only when the attribute is absent; an empty attribute value is
     * returned as the empty string.
     */
    private String getFromMap(Map<String, String> attributes, String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Creates one sequence per Seq-data node from the value of its first child, in document order,
     * after each dash is replaced by X. An element with no children yields an empty sequence.
     */
    private List<Sequence> getListOfSeqs(NodeList children) throws PersistenceException {

        List<Sequence> list = new ArrayList<Sequence>();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            String text = "";
            Node item = child.getChildNodes().item(0);
            if (item != null)
                text = item.getNodeValue();

            text = text.replaceAll("-", "X");

            SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            builder.addSequenceData(text);
            list.add(builder.finish());
        }
        return list;
    }

    @Override
    protected ClcFileFilter createFileFilter() {

        // Accepts the four BSML extension variants; the anonymous subclass only delegates accept
        // to the base filter.
        ClcFileFilter filter = new ClcFileFilter(new String[] { "nas_bsml", "naa_bsml", "aas_bsml", "aaa_bsml" }, "DS Gene (bsml)") {
            @Override
            public boolean accept(File file) {
                return super.accept(file);
            }
        };
        return filter;
    }

    @Override
    public String getName() {
        return "Bsml importer";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "bsml";
    }

    /**
     * Depth-first, pre-order walk: a Sequence element takes the next sequence from iterator before
     * its children are visited, so the order of Sequence elements in the file decides which
     * residues each one gets. The walk also continues into a Sequence's own children, so nested
     * Sequence elements are paired as well.
     */
    private List<Sequence> recurse(Node node, Iterator<Sequence> iterator) throws PersistenceException {

        List<Sequence> objs = new ArrayList<Sequence>();
        short type = node.getNodeType();

        switch (type) {
        case Node.ELEMENT_NODE:
            String name = node.getNodeName();

            if ("Sequence".equals(name)) {
                // Each Sequence element consumes one entry, so the iterator must hold at least as
                // many sequences as there are Sequence elements.
                Sequence s = iterator.next();
                if (s != null) {
                    annotateSequence(s, node);
                    objs.add(s);
                }
            }
            break;
        }

        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                objs.addAll(recurse(childNodes.item(i), iterator));
            }

        }
        return objs;

    }

    /**
     * Only direct Feature-table children of the Feature-tables element are read; other children
     * are ignored.
     */
    private void addFeatureEtc(Sequence s, Node node) throws PersistenceException {

        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = child.getNodeName();
                    if (name.equals("Feature-table")) {
                        handleFeatureTable(s, child);
                    }
                }
            }
        }

    }

    /**
     * Reads the Reference and Feature children of one table. Features are added to the sequence as
     * they are met, while references are gathered and set together after the loop.
     */
    private void handleFeatureTable(Sequence s, Node node) throws PersistenceException {

        List<Reference> references = CreateList.<Reference> of();
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = child.getNodeName();
                    if (name.equals("Reference")) {
                        Reference ref = handleReference(s, child);
                        references.add(ref);
                    }
                    if (name.equals("Feature")) {
                        Feature feat = handleFeature(s, child);
                        s.addFeature(feat);
                    }
                }
            }
        }
        // Called once per table, with that table's references only.
        s.setReferences(references);

    }

    /**
     * Builds one feature from an element, named by its id attribute (NoName if absent). Its region
     * comes from a GB_Location Attribute when that parses, and otherwise from the last
     * Interval-loc child. Qualifier children become annotations. With neither location present,
     * the region passed to Feature is null.
     */
    private Feature handleFeature(Sequence s, Node node) {

        Region region = null;
        Region gbRegion = null;
        List<ClcKeyValue> qualifiers = new ArrayList<ClcKeyValue>();

        Map<String, String> attrs = getAttributes(node);
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = child.getNodeName();
                    if (name.equals("Qualifier")) {
                        Map<String, String> qualMap = getAttributes(child);
                        // Each qualifier uses value-type as key and value as value, and a missing
                        // attribute is read as an empty string.
                        ClcKeyValue ck = new ClcKeyValue(getFromMap(qualMap, "value-type", ""), getFromMap(qualMap, "value", ""));
                        qualifiers.add(ck);
                    } else if (name.equals("Interval-loc")) {
                        region = handleRegion(s, child);
                    } else if (name.equals("Attribute")) {
                        try {
                            Map<String, String> attrMap = getAttributes(child);
                            String nameTmp = attrMap.get("name");
                            if ("GB_Location".equals(nameTmp)) {
                                // Any parse failure is swallowed, leaving gbRegion as it was, so
                                // the Interval-loc region is used when no GB_Location parsed.
                                gbRegion = GBFeatureLocationParser.parse(attrMap.get("content"));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        Feature f;
        if (gbRegion == null) {
            f = new Feature(getFromMap(attrs, "id", "NoName"), region);
        } else {
            f = new Feature(getFromMap(attrs, "id", "NoName"), gbRegion);
        }

        // Type precedence is the value-type attribute, then the class attribute, then
        // FeatureTypes.UNSURE.
        String type = getFromMap(attrs, "value-type", getFromMap(attrs, "class", FeatureTypes.UNSURE));

        f.setType(type);
        try {
            // A lowercase cds type is renamed to CDS before convertFromGbToClc runs. An
            // IOException from that conversion is logged, and the feature is still returned.
            if ("cds".equals(type)) {
                f.setType("CDS");
            }
            FeatureTools.convertFromGbToClc(f);
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        // Qualifiers are attached only after the type conversion.
        for (Iterator<ClcKeyValue> iter = qualifiers.iterator(); iter.hasNext();) {
            ClcKeyValue ck = iter.next();
            f.addAnnotation(ck.getKey(), ck.getValue());
        }
        return f;
    }

    /**
     * Turns an Interval-loc element into a region. startpos is lowered by one and endpos is kept,
     * so startpos 1 and endpos 3 give 0 and 3. A missing or non-numeric position throws
     * NumberFormatException. A startopen, endopen or complement value of "1" makes the matching
     * end open or the strand minus; any other value keeps it closed or plus.
     */
    private Region handleRegion(Sequence s, Node node) {

        Map<String, String> attrs = getAttributes(node);

        String startStr = attrs.get("startpos");
        int start = Integer.parseInt(startStr) - 1; // no inclusive in BSML
        String endStr = attrs.get("endpos");
        int end = Integer.parseInt(endStr);

        Position startPos;
        String startopen = attrs.get("startopen");
        if (startopen != null && "1".equals(startopen)) {
            startPos = OpenPosition.valueOf(start);
        } else {
            startPos = SimplePosition.valueOf(start);
        }
        Position endPos;
        String endopen = attrs.get("endopen");
        if (endopen != null && "1".equals(endopen)) {
            endPos = OpenPosition.valueOf(end);
        } else {
            endPos = SimplePosition.valueOf(end);
        }
        Region.Strand strand;

        String complement = attrs.get("complement");
        strand = Region.STRAND_PLUS;
        if (complement != null && "1".equals(complement)) {
            strand = Region.STRAND_MINUS;
        }

        return new Region(startPos, endPos, strand);
    }

    /**
     * Builds a reference from the title and dbxref attributes and the trimmed text of the
     * RefAuthors, RefTitle and RefJournal children. dbxref goes into the medline position. If a
     * child tag repeats, the last one wins, and pubmed, remark, consrtm and doi are always null.
     */
    private Reference handleReference(Sequence s, Node node) {

        Map<String, String> attrs = getAttributes(node);
        String refTitle = getFromMap(attrs, "title", null);
        String authors = null;
        String title = null;
        String journal = null;
        String medline = getFromMap(attrs, "dbxref", null);
        String pubmed = null;
        String remark = null;
        String consrtm = null;
        String doi = null;
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = child.getNodeName();
                    if (name.equals("RefAuthors")) {
                        authors = getText(child, null);
                    } else if (name.equals("RefTitle")) {
                        title = getText(child, null);
                    } else if (name.equals("RefJournal")) {
                        journal = getText(child, null);
                    }
                }
            }
        }

        return new Reference(refTitle, authors, title, journal, medline, pubmed, remark, consrtm, doi);
    }

    /**
     * Returns the trimmed first child only when it is a text node. An element with no children, or
     * whose first child is anything else, gives defaultStr, and leading whitespace before a nested
     * element gives an empty string.
     */
    private String getText(Node node, String defaultStr) {
        if (node.hasChildNodes()) {
            Node child = node.getFirstChild();
            if (child.getNodeType() == Node.TEXT_NODE) {
                String nodeValue = child.getNodeValue().trim();

                return nodeValue;
            }
        }
        return defaultStr;
    }

    /**
     * Reads one Attribute element. Only the names version, source and organism, compared ignoring
     * case, change the sequence, and other names such as topology or length are ignored. content
     * is passed on as is, and is null when absent.
     */
    private void addBasics(Sequence s, Node node) {

        // <Attribute name="topology" content="linear" />
        // <Attribute name="defline" content="Escherichia coli B strain
        // REL606, complete genome" />
        // <Attribute name="mol-type" content="dna" />
        // <Attribute name="length" content="4629812" />
        // <Attribute name="citation" content="GenBank:CP000819" />
        // <Attribute name="organism" content="Escherichia coli B strain
        // REL606" />
        // <Attribute name="strain" content="B" />
        // <Attribute name="biosource-name" content="Escherichia coli" />
        Map<String, String> attrs = getAttributes(node);
        String name = getFromMap(attrs, "name", null);
        String content = getFromMap(attrs, "content", null);
        if (name != null) {
            if (name.equalsIgnoreCase("version")) {
                s.setVersion(new Version(content));
            } else if (name.equalsIgnoreCase("source")) {
                s.setCommonName(content);
            } else if (name.equalsIgnoreCase("organism")) {
                s.setLatinName(content);
            }
        }
    }

    /**
     * All edits run inside one no-undo block, which ends after the history entry. The id
     * annotation set here is what doImport uses to match seqids. The name comes from the title
     * attribute and is null when that is missing. Only Attribute and Feature-tables children are
     * read.
     */
    private Sequence annotateSequence(Sequence s, Node node) throws PersistenceException {

        Map<String, String> attrs = getAttributes(node);
        s.startNoUndoBlock();
        s.setName(getFromMap(attrs, "title", null));
        s.addAnnotation("id", attrs.get("id"));
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = child.getNodeName();
                    if (name.equals("Attribute")) {
                        addBasics(s, child);
                    } else if (name.equals("Feature-tables")) {
                        addFeatureEtc(s, child);
                    }
                }
            }
        }
        HistoryEntry entry = new HistoryEntry("Imported using " + getName(), getApplicationContext());
        s.addHistory(entry);
        s.endNoUndoBlock();

        return s;
    }

    /**
     * Copies every attribute of an element into a new map keyed by attribute name. Every caller
     * passes an element node, and the DOM gives elements a non-null attribute map.
     */
    private Map<String, String> getAttributes(Node node) {
        Map<String, String> attrs = new HashMap<String, String>();

        NamedNodeMap attributeMap = node.getAttributes();
        int length = attributeMap.getLength();
        for (int i = 0; i < length; i++) {
            Node attr = attributeMap.item(i);
            String key = attr.getNodeName();
            String value = attr.getNodeValue();
            attrs.put(key, value);
        }
        return attrs;
    }
}
