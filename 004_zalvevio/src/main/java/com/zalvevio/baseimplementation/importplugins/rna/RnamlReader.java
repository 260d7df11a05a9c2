/*
 * Reads one RNAML document with a SAX parser, first turning the whole XML into a tree of
 * DefaultMutableTreeNode objects that carry TreeNodeData, then walking that tree to pick out the
 * sequence text, the free energy and the helix records. The walk fills the reader's own fields
 * (sequenceData, freeEnergy, helices and the pending helixStart/helixEnd pair), so each reader
 * instance serves a single parse and the static entry points create a fresh one per call. A
 * StructureBuilder then turns the sequence into a Sequence, writes every helix as base pairs into
 * one pairing array, wraps that array in an RnaStructure and hands the finished Sequence to the
 * SequenceConsumer.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader for RNAML (Ribonucleic Acid Markup Language) files. RNAML is an XML-based format for storing and
 * exchanging RNA secondary structure information.
 */
public class RnamlReader {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RnamlReader");

    private final BufferedInputStream input;
    private final SequenceConsumer consumer;
    /**
     * Space-free text of the last seq-data leaf met during the walk; stays null when the document
     * has none, which parse2 checks before anything is built.
     */
    private String sequenceData;
    /**
     * Helix records in document order, filled by readHelix; each holds the start and end positions
     * as written in the file (1-based) and a length.
     */
    private final List<HelixRegion> helices;

    /**
     * helixStart and helixEnd form a pending pair: Integer.MAX_VALUE in both means no position has
     * been read yet for the current helix; readHelix sets both from a position leaf and resets
     * both once the matching length leaf is seen.
     */
    private int helixStart = Integer.MAX_VALUE;
    private int helixEnd = Integer.MAX_VALUE;
    /**
     * Stays NaN when the document has no free-energy leaf, and the NaN is then passed on to
     * StructureBuilder unchanged.
     */
    private double freeEnergy = Double.NaN;



    /**
     * Create a new rnaml reader reading from the specified input stream. The parsed sequence is added to the
     * sequence consumer.
     *
     * @param input
     * @param consumer
     */
    private RnamlReader(BufferedInputStream input, SequenceConsumer consumer) {
        this.input = input;
        this.consumer = consumer;
        helices = new ArrayList<HelixRegion>();
    }

    /**
     * Reads the input until EOF and adds the parsed sequence to the consumer.
     *
     * @param input
     *            RNAML/XML input stream
     * @param consumer
     *            the sequence consumer that receives the Sequence object
     * @param context
     *            the application context used for the history entry
     */
    public static void read(final BufferedInputStream input, final SequenceConsumer consumer,
            final ApplicationContext context) throws IOException, ParseException, PersistenceException {
        readWithActivity(input, consumer, null, context);
    }

    /**
     * Reads the input until EOF and adds the parsed sequence to the consumer.
     *
     * @param input
     *            The RNAML input stream
     * @param consumer
     *            The SequenceConsumer that receives the sequence
     * @param context
     *            the application context used for the history entry
     * @param activity
     *            The Activity associated with the reading.
     */
    public static void readWithActivity(final BufferedInputStream input, final SequenceConsumer consumer,
            final Activity activity, final ApplicationContext context)
                    throws IOException, ParseException, PersistenceException {
        // A new reader per call, because parsing accumulates state in instance fields that is
        // never reset.
        final RnamlReader reader = new RnamlReader(input, consumer);
        reader.parse2(activity, context);
    }



    /**
     * Runs three phases in order: SAX parse into a tree, walk the tree into fields, then build and
     * hand over the sequence; the walk must finish first because the length of sequenceData fixes
     * the size of the pairing array.
     */
    private void parse2(final Activity activity, final ApplicationContext context)
            throws IOException, ParseException, PersistenceException {
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        final TreeBuildingHandler handler = new TreeBuildingHandler();

        StructureBuilder builder = null;
        try {
            // external entities and DTDs are not loaded
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(input, handler);

            // walk tree
            final DefaultMutableTreeNode root = handler.getRoot();
            // The root element itself is never checked as a leaf; only its children are walked.
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                walkTree((DefaultMutableTreeNode) root.getChildAt(i));
            }

            // create sequencebuilder
            if (sequenceData == null) {
                throw new ParseException("No sequence data available", 0);
            }

            // guessAlphabet yields a name that StructureBuilder maps to DNA, RNA or, for anything
            // else, protein; the pairing array gets one slot per residue.
            builder = new StructureBuilder(sequenceData.length(),
                    AlphabetTools.guessAlphabet(sequenceData), context);
            builder.setFreeEnergy(freeEnergy);

            // add sequencedata
            builder.addSequenceData(sequenceData);

            // With no helices no RnaStructure is created, and the built sequence carries an empty
            // structure list.
            if (!helices.isEmpty()) {
                // add helices
                for (final HelixRegion helix : helices) {
                    for (int i = 0; i < helix.length; i++) {
                        // File positions are 1-based and each helix pairs its ends inward: start
                        // 5, end 20, length 3 gives the 0-based pairs (4,19), (5,18) and (6,17).
                        builder.pair(helix.start + i - 1, helix.end - i - 1);
                    }
                }
                // All helices share one pairing array, so exactly one structure is created for the
                // whole document.
                builder.finishStructure();

            }
        } catch (final Exception ex) {
            LOGGER.error("", ex);
        }

        // builder is set only after sequence data was found; once it exists, the consumer receives
        // the sequence even if a later step threw and was logged above.
        if (builder != null) {
            consumer.consume(builder.build());
        }
    }

    /**
     * Depth-first walk in which a leaf named seq-data or free-energy sets the matching field, so
     * when a name occurs more than once the last one wins; helix elements are also handed to
     * readHelix before the walk descends into them.
     */
    private void walkTree(final DefaultMutableTreeNode node) {
        if (node.isLeaf()) {
            final TreeNodeData nodeData = (TreeNodeData) node.getUserObject();
            if (nodeData.name.equals("seq-data")) {
                // Only space characters are removed, e.g. "ACG UUA" becomes "ACGUUA"; other
                // whitespace stays in the sequence text.
                sequenceData = nodeData.value.replaceAll(" ", "");
            }
            if (nodeData.name.equals("free-energy")) {
                // Text that is not a number makes parseDouble throw NumberFormatException, which
                // ends the walk and lands in parse2's catch.
                freeEnergy = Double.parseDouble(nodeData.value);
            }
        }
        final int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            final TreeNodeData nodeData = (TreeNodeData) child.getUserObject();

            if (nodeData.name.equals("secondary-structure-display")) {
                // display data is skipped together with its children
            } else {
                if (nodeData.name.equals("helix")) {
                    // readHelix and the following walkTree call both visit this subtree, but
                    // walkTree reacts only to seq-data and free-energy leaves, so each helix leaf
                    // is handled once.
                    readHelix(child, nodeData);
                }
                walkTree(child);
            }
        }
    }

    /**
     * Recursive scan of one helix subtree for position and length leaves. The first position leaf
     * sets helixStart from its own text and helixEnd from the very next leaf in the tree, so the
     * end position must directly follow the start position. A later length leaf completes the
     * HelixRegion and clears the pending pair, and position leaves met while a pair is pending,
     * such as the end position itself, are ignored.
     */
    private void readHelix(final DefaultMutableTreeNode node, final TreeNodeData nodeData) {
        if (node.isLeaf()) {
            if (nodeData.name.equals("position") && helixStart == Integer.MAX_VALUE
                    && helixEnd == Integer.MAX_VALUE) {
                helixStart = Integer.parseInt(nodeData.value);
                // For position leaves holding 12 and 30, helixStart becomes 12 and helixEnd 30.
                helixEnd = Integer
                        .parseInt(((TreeNodeData) node.getNextLeaf().getUserObject()).value);
            }
            // A length leaf seen while no pair is pending is ignored.
            if (nodeData.name.equals("length") && helixStart != Integer.MAX_VALUE
                    && helixEnd != Integer.MAX_VALUE) {
                helices.add(
                        new HelixRegion(helixStart, helixEnd, Integer.parseInt(nodeData.value)));
                helixStart = Integer.MAX_VALUE;
                helixEnd = Integer.MAX_VALUE;
            }
        }
        final int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            final TreeNodeData nodeData2 = (TreeNodeData) child.getUserObject();
            readHelix(child, nodeData2);
        }
    }


    /**
     * DefaultHandler to build treeNode structure
     *
     */
    public static class TreeBuildingHandler extends DefaultHandler {
        /**
         * root is the top element; current is the element still open, which startElement descends
         * into and endElement climbs out of, so current is null again once the document has ended.
         */
        private DefaultMutableTreeNode root;
        private DefaultMutableTreeNode current;

        public TreeBuildingHandler() {
        }

        public DefaultMutableTreeNode getRoot() {
            return root;
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            String name = localName;
            // localName is empty when the parser is not namespace aware, which is the
            // SAXParserFactory default, so the qualified name is used instead.
            if ("".equals(name)) {
                name = qName; // namespaceAware = false
            }
            final TreeNodeData nodeData = new TreeNodeData(name, attributes);
            final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeData);

            // The first element becomes root; every later one is attached under the element that
            // is still open.
            if (current == null) {
                root = newNode;
            } else {
                // add new node and set new node to current
                current.add(newNode);
            }
            current = newNode;
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            current = (DefaultMutableTreeNode) current.getParent();
        }

        @Override
        public void characters(final char ch[], final int start, final int length)
                throws SAXException {
            // SAX may deliver one element's text in several calls, so each trimmed piece is
            // appended to the open element; whitespace between child elements therefore only adds
            // empty strings to the parent's value.
            final String text = new String(ch, start, length).trim();
            ((TreeNodeData) current.getUserObject()).appendValue(text);
        }
    }

    /**
     * Name, accumulated text and attributes of one XML element; value stays null until character
     * data arrives.
     */
    public static class TreeNodeData {
        private String name;
        private String value;
        private Attributes attributes;

        public TreeNodeData(final String name, final Attributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public String getName() {
            return name;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Joins the text pieces from successive characters callbacks; the first piece replaces the
         * initial null.
         */
        public void appendValue(final String value) {
            if (this.value == null) {
                setValue(value);
            } else {
                this.value += value;
            }
        }

        /**
         * Lists each attribute as qName="value" with no separator between entries, e.g.
         * id="h1"len="3"; used by toString.
         */
        public String attributesText() {
            final StringBuffer b = new StringBuffer(256);
            for (int i = 0; i < attributes.getLength(); i++) {
                b.append(attributes.getQName(i));
                b.append("=\"");
                b.append(attributes.getValue(i));
                b.append("\"");
            }
            return b.toString();

        }

        @Override
        public String toString() {
            final String attrText = attributesText();
            // Gives name, a colon and the attribute text, followed by the value in parentheses
            // only when text was seen.
            return name + ": " + attrText + (value == null ? "" : (" (" + value + ")"));
        }
    }



    /**
     * Record of one helix as read from the file: 1-based start and end positions and the number of
     * base pairs that parse2 pairs inward from both ends.
     */
    public static class HelixRegion {
        private int start;
        private int end;
        private int length;

        /**
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * @return the start
         */
        public int getStart() {
            return start;
        }

        public HelixRegion(final int start, final int end, final int length) {
            this.end = end;
            this.length = length;
            this.start = start;
        }
    }

    public static class SequenceHolder {
        private List<Sequence> sequences = new ArrayList<Sequence>();

        SequenceHolder() {

        }
    }


    /**
     * Builds a sequence together with its RNA secondary structures.
     *
     */
    public static class StructureBuilder {
        private final SequenceBuilder builder;
        private final List<RnaStructure> structures;
        /**
         * pairing[i] holds the 0-based partner of position i, or -1 when unpaired; pair keeps both
         * directions in step.
         */
        private final int[] pairing;
        private double freeEnergy = Double.NaN;
        private final ApplicationContext context;

        /**
         * The alphabet name comes from AlphabetTools.guessAlphabet; any value other than DNA or
         * RNA selects the protein alphabet.
         */
        StructureBuilder(final int length, final String alphabetName,
                final ApplicationContext context) {
            builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            Alphabet alphabet = null;
            if (alphabetName.equals("DNA")) {
                alphabet = AlphabetTools.getDnaAlphabet();
            } else if (alphabetName.equals("RNA")) {
                alphabet = AlphabetTools.getRnaAlphabet();
            } else {
                // use protein
                alphabet = AlphabetTools.getProteinAlphabet();
            }
            builder.setAlphabet(alphabet);
            pairing = new int[length];
            // -1 marks an unpaired position
            Arrays.fill(pairing, -1);
            structures = new ArrayList<RnaStructure>();

            this.context = context;
        }

        /**
         * Finishes the sequence, then adds the import history entry and the structure list between
         * startNoUndoBlock and endNoUndoBlock, which must stay paired; the list holds whatever
         * finishStructure added, possibly nothing.
         */
        Sequence build() throws PersistenceException {
            final Sequence sequence = builder.finish();
            sequence.startNoUndoBlock();
            sequence.addHistory(new HistoryEntry("Imported from rnaml/xml file", context));
            RnaStructures.setStructures(sequence, new RnaStructures(structures));
            sequence.endNoUndoBlock();
            return sequence;
        }

        /**
         * Wraps the current pairing array in a new RnaStructure labelled with the formatted free
         * energy. The energy is passed to createStructureElements in tenths as an int: -12.34
         * becomes -123, and a NaN energy becomes 0 because a Java cast of NaN to int yields 0. An
         * IllegalArgumentException from the structure classes is rethrown as a ParseException at
         * offset 0.
         */
        void finishStructure() throws ParseException {
            try {
                final RnaStructure structure = new RnaStructure(RnaStructure.formatEnergy(freeEnergy),
                        pairing,
                        RnaStructureTools.createStructureElements(pairing, (int) (freeEnergy * 10)),
                        new Date(), 0);
                structures.add(structure);
            } catch (final IllegalArgumentException ex) {
                throw new ParseException(ex.getMessage(), 0);
            }
        }

        void addSequenceData(final String sequenceData) throws PersistenceException {
            builder.addSequenceData(sequenceData);
        }

        /**
         * Records the pair in both directions; an index outside 0 to length-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        void pair(final int p1, final int p2) {
            pairing[p1] = p2;
            pairing[p2] = p1;
        }

        public void setFreeEnergy(final double freeEnergy) {
            this.freeEnergy = freeEnergy;
        }

    }


}
