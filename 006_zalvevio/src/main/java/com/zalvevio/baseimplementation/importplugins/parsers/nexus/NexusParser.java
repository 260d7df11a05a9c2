/*
 * Parses a whole Nexus document from a Reader inside the constructor. It checks the NEXUS header,
 * then reads blocks one at a time and sends each command of a TAXA, TREES, UNALIGNED, CHARACTERS
 * or DATA block to the method for that block; any other block is skipped with a warning. Taxon
 * labels and counts, the translate table, the symbol list and the current FORMAT settings are
 * fields shared by those methods, so commands earlier in the file shape how later ones are read.
 * Tree text is collected as Newick strings and becomes PhyloTree objects only at end of file, when
 * nodes are linked to the first alignment's sequences by name. Callers read the results through
 * the getters once construction has returned.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.nexus;

import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.Scanner;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.importplugins.parsers.MoreGeneralScanner;
import com.zalvevio.baseimplementation.importplugins.parsers.NewickParser;
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NexusParser implements WarningAble {
    private static final int WORD_TOKEN_SIZE_BOUND = 1024;
    /**
     * Block names are stored in upper case because the constructor compares them with
     * toUpperCase(token), and its switch uses the same upper-case names.
     */
    private static final Set<String> BLOCKS = Stream.of("trees", "taxa", "characters", "unaligned", "data")
             .map(NexusParser::toUpperCase).collect(Collectors.toSet());
    private static final String BEGIN = "BEGIN";
    private static final String END = "END";

    private final MoreGeneralScanner scanner;
    /**
     * -1 means NTAX was not given: parseTaxa then skips its label-count check, no tree index can
     * fall in 1..nrOfTaxa, and parseAlignedMatrix accepts any new label.
     */
    private int nrOfTaxa = -1;
    /**
     * -1 means NCHAR was not given, which makes an aligned MATRIX throw; the value is kept across
     * blocks, so an earlier block's NCHAR satisfies a later matrix.
     */
    private int nrOfChar = -1;
    /**
     * Not final because parseAlignedMatrix replaces it with the labels of the first alignment
     * read, in matrix order.
     */
    private List<String> taxaLabels = new ArrayList<>();
    /**
     * Filled by TRANSLATE and used by TREE to turn keys found in tree text into labels.
     */
    private final Map<String, String> translateLabels = new HashMap<>();

    /**
     * Parallel to trees: the label at index i names the Newick text at index i, and buildTreeList
     * walks both with one shared index.
     */
    private final List<String> treeLabels = new ArrayList<>();
    private final List<StringBuffer> trees = new ArrayList<>();
    private final List<PhyloTree> treeList = new ArrayList<>();

    /**
     * Holds either single Sequence objects or SequenceList objects, depending on how many
     * sequences a MATRIX produced.
     */
    private final List<ClcObject> sequenceList = new ArrayList<>();
    private final List<Alignment> alignmentList = new ArrayList<>();

    /**
     * Symbols from every FORMAT SYMBOLS subcommand so far; the list is never cleared, so
     * getAlphabet checks symbols from earlier blocks as well.
     */
    private final List<Character> alphabet = new ArrayList<>();

    private final ApplicationContext ctx;

    private FormatCommand format;

    private final List<String> warnings = new ArrayList<>();

    public NexusParser(final Reader input, final ApplicationContext ctx) throws IOException, ParseException {
        this.ctx = ctx;
        // Word characters include letters, digits and . - + / ? * _, so sequence data such as
        // ACGT-? and numbers such as 0.5 arrive as single tokens. Only the space is whitespace,
        // and end of line is its own token, which interleaved matrices need to end a row.
        scanner = new MoreGeneralScanner(input, WORD_TOKEN_SIZE_BOUND) {

            @Override
            protected void init() {
                st.resetSyntax();
                st.wordChars('_', '_');
                st.wordChars('-', '-');
                st.wordChars('/', '/');
                st.wordChars('+', '+');
                st.wordChars('.', '.');
                st.wordChars('0', '9');
                st.wordChars('a', 'z');
                st.wordChars('A', 'Z');
                st.wordChars('?', '?');
                st.wordChars('*', '*');
                st.wordChars(160, 255);
                st.quoteChar('"');
                st.quoteChar('\'');
                st.whitespaceChars(' ', ' ');
                st.eolIsSignificant(true);
            }

        };
        // Nexus comments in square brackets are handed to the scanner so they never reach the
        // command parsers.
        scanner.setComments('[', ']');
        Token token = scanner.nextIdToken();

        String block = null;
        String curBlock = "";
        String curCommand = null;

        // The first identifier must read NEXUS in any letter case; otherwise construction fails
        // with offset 0.
        if (!match(token, "NEXUS")) {
            throw new ParseException("Invalid Nexus format", 0);
        }
        // Each pass reads one token; keeping the previous one is what lets a token right after
        // BEGIN be read as a block name.
        while (true) {

            final Token prevToken = token;
            token = scanner.nextIdToken();

            // Trees are built here and not at the end of the TREES block, so an alignment in a
            // DATA block that follows the trees is still linked to them.
            if (token.getType() == Token.EOF) {
                buildTreeList(ctx); // build trees only when we encounter end of file
                return;
            } else if (match(prevToken, BEGIN)) {
                block = toUpperCase(token);
                // An unsupported block is read through its END and the loop moves on without
                // changing curBlock.
                if (!BLOCKS.contains(block)) {
                    warnings.add("Unsupported block: " + block);
                    skipBlock();
                    continue;
                } else {
                    curBlock = block;
                }
                // Consumes the rest of the BEGIN statement through its semicolon and yields the
                // first identifier of the block's first command.
                token = skipToNextCommand();
            }

            curCommand = toUpperCase(token);

            // Read commands to the end of the block, which is indicated with an "end" or a "begin".
            // Begin happens to be a command, but in the context of this check we should interpret
            // it as a block header.
            if (curCommand.matches(BEGIN) || curCommand.matches(END)) {
                continue;
            }

            // Before any supported BEGIN, curBlock is still empty and a command reaches the
            // default case, which throws.
            switch (curBlock) {
                case "TAXA":
                    parseTaxa(curCommand);
                    break;
                case "TREES":
                    parseTrees(curCommand);
                    break;
                case "UNALIGNED":
                    parseUnaligned(curCommand);
                    break;
                case "CHARACTERS":
                case "DATA":
                    parseAligned(curBlock, curCommand);
                    break;
                default:
                    throw new IllegalStateException("Block " + curBlock + " is illegal.");
                }
        }
    }

    private void parseTaxa(String curCommand) throws IOException, ParseException {
        Token tk = null;
        switch (curCommand) {
            case "DIMENSIONS":
                // only the number of taxa is read, other subcommands are reported as unsupported
                for (tk = scanner.nextToken(); tk.getType() != Token.SEMI; tk = scanner.nextToken()) {
                   // The identifier after NTAX is parsed as an integer, so a value that is not a
                   // number throws NumberFormatException; any other token is recorded as an
                   // unsupported subcommand.
                   if (match(tk, "ntax")) {
                       tk = scanner.nextIdToken();
                       nrOfTaxa = Integer.parseInt((String) tk.getValue());
                   } else {
                       addWarning("TAXA", "DIMENSIONS", toUpperCase(tk));
                   }
                }
                break;
            case "TAXLABELS":
                tk = scanner.nextIdToken();
                // Each identifier becomes a label; the inner loop skips tokens that are not
                // identifiers, such as line ends, until the next label or the semicolon.
                while (tk.getType() != Token.SEMI) {
                    taxaLabels.add(tk.toString());

                    do {
                        tk = scanner.nextToken();
                    } while (tk.getType() != Token.SEMI && !scanner.isTokenId(tk.getType()));
                }

                // Example: NTAX=3 with two labels throws here; without NTAX any count is accepted.
                // Labels are appended, so a second TAXLABELS adds to the first.
                if (taxaLabels.size() != nrOfTaxa && nrOfTaxa != -1) {
                    throw new ParseException("Number of labels in TAXLABELS (" + taxaLabels.size()
                            + ") does not correspond to NTAX (" + nrOfTaxa + ").", 0);
                }

                break;
            default:
                addWarningAndSkip("TAXA", curCommand);
        }
    }

    private void parseTrees(String curCommand) throws IOException, ParseException {
        Token tk = null;
        switch (curCommand) {
         case "TRANSLATE":
             // assumed that: nxs token \s* id comma id*
             tk = scanner.nextToken();

             String tk1 = null;
             // Only identifier tokens count, taken in pairs as key then label, so commas and line
             // ends between them are ignored. Example: 1 Homo, 2 Pan gives 1 to Homo and 2 to Pan;
             // a final key without a label is dropped.
             while (tk.getType() != Token.SEMI) {
                 if (scanner.isTokenId(tk.getType())) {
                     if (tk1 == null) {
                         tk1 = tokenString(tk);
                     } else {
                         final String tk2 = tokenString(tk);
                         translateLabels.put(tk1, tk2);
                         tk1 = null;
                     }
                 }
                 tk = scanner.nextToken();
             }
             break;
         case "TREE":
             tk = scanner.nextToken();
             Token prevTk = new Token(Token.UNDEF);
             // A leading asterisk before the tree name is skipped.
             if (tk.toString().equals("*")) {
                 tk = scanner.nextToken();
             }
             if (!scanner.isTokenId(tk.getType())) {
                 throw new ParseException(
                         "Malformed Nexus Format. Tree name is missing, but found: " + tk.getValue(), 0);
             }
             // An unquoted tree name has its underscores turned back into spaces by revNexusName.
             final String treeLabel = revNexusName(tk);

             // skip equal sign ...
             tk = scanner.nextToken();
             Token.checkToken(
                     tk,
                     Token.EQUAL,
                     "Malformed Nexus Format. Tree name should be a single token followed by an equal sign. "
                     + "Names consisting of multiple words should be quoted:");
             // read tree - we are mostly interested in the branch structure
             tk = scanner.nextToken();
             final StringBuffer tree = new StringBuffer();
             prevTk = tk;
             // The tree is rebuilt token by token as Newick text until the semicolon; tokenString
             // yields an empty string for token types such as line ends, so they vanish from the
             // text.
             while (tk.getType() != Token.SEMI) {
                 String s = tokenString(tk);
                 final String key = tk.toString();

                 if (scanner.isTokenId(tk.getType())) {
                     // there are four ways in which taxon ids can appear in trees:
                     // * as fully specified labels in single quotes
                     // * as indices for the translate table
                     // * as indices for taxon label list
                     // * as numbers directly specifying branch lengths or bootstraps (in which case nothing is to be done)
                     final TokenConst prevType = prevTk.getType();
                     final boolean lengthOrBoostrap = (prevType == Token.COLON || prevType == Token.RPAREN)
                             && NewickParser.isBootstrapValue(key);
                     // A key that is already a known label is kept as it is. Example: after ( the
                     // key 2 with no translate entry and NTAX=3 becomes taxaLabels.get(1); after a
                     // colon, 0.12 stays a branch length.
                     if (!taxaLabels.contains(key) && !lengthOrBoostrap) {
                         if (translateLabels.containsKey(key)) {
                             // The label is quoted if it would look like a number, so the Newick
                             // reader treats it as a name.
                             s = parseNumbersAsLabels(translateLabels.get(key));
                         } else if (key.matches("-?\\d+")) {
                             final int i = Integer.parseInt(key);
                             // indices outside the taxon label list, including negative ones, are left as they are
                             if (i >= 1 && i <= nrOfTaxa) {
                                 s = parseNumbersAsLabels(taxaLabels.get(i - 1));
                             }
                         }
                     }
                     if (tk.getType() == Token.SINGLEQUOTE || tk.getType() == Token.DOUBLEQUOTE) {
                         s = tk.getType().toString() + s + tk.getType().toString(); // remember to re-add the quotes
                     }
                 }

                 tree.append(s);
                 prevTk = tk;

                 tk = scanner.nextToken();
             }
             // The semicolon that ended the loop is not part of the appended tokens, so it is
             // added back to close the Newick string.
             tree.append(";");
             treeLabels.add(treeLabel);
             trees.add(tree);

             break;
         default:
             tk = scanner.peekNextToken();
             String extraMsg = "";
             // A command followed by an equal sign looks like a tree definition without the TREE
             // keyword, so the warning gives that hint.
             if (tk.getType() == Token.EQUAL) {
                 extraMsg = "Looks like the TREE command is missing. ";
             }
             addWarningAndSkip("TREES", curCommand, extraMsg);
        }
    }

    private void parseUnaligned(String curCommand)throws IOException, ParseException {
        switch(curCommand) {
            case "FORMAT":
                // The parsed settings replace any earlier FORMAT and are used by the next MATRIX
                // of any block.
                this.format = parseFormat(scanner, "UNALIGNED");
                this.format.aligned = false;
                return;
            case "MATRIX":
                // Uses whichever FORMAT was read last, which may come from an earlier block.
                final UnalignedMatrix curMatrix = parseUnalignedMatrix(scanner, format);
                addToSequenceList(curMatrix, format);
                break;
            default:
                addWarningAndSkip("UNALIGNED", curCommand);
        }
    }

    private void parseAligned(String curBlock, String curCommand) throws IOException, ParseException {
        switch (curCommand) {
            case "DIMENSIONS":
                for (Token tk = scanner.nextToken(); tk.getType() != Token.SEMI; tk = scanner.nextToken()) {
                    // In these blocks only NCHAR is read; NTAX here is only recorded as
                    // unsupported and does not change nrOfTaxa.
                    if (match(tk, "nchar")) {
                        tk = scanner.nextIdToken();
                        nrOfChar = Integer.parseInt((String) tk.getValue());
                    } else {
                        addWarning(curBlock, "DIMENSIONS", toUpperCase(tk));
                    }
                }
                break;
            case "FORMAT":
                format = parseFormat(scanner, curBlock);
                format.aligned = true;
                break;
            case "MATRIX":
                if (nrOfChar == -1) {
                    throw new ParseException("NCHAR needs to be specified in the " + curBlock + " block.", 0);
                }
                final AlignedMatrix matrix = parseAlignedMatrix(scanner, format);
                addToAlignmentList(matrix, format);
                break;
            default:
                addWarningAndSkip(curBlock, curCommand);
        }
    }

    private void buildTreeList(final ApplicationContext ctx) throws ParseException, IOException {
        int index = 0;
        final PhyloTreeFactory fac = new PhyloTreeFactory();
        for (final String label : treeLabels) {
            // Newick text may yield several trees; each gets a single import entry in place of its
            // history, and all of them get this command's tree name.
            final StringBuffer tree = trees.get(index++);
            final List<PhyloTree> pList = fac.getTreeFromNewick(tree.toString());
            for (Iterator<PhyloTree> pListIter = pList.iterator(); pListIter.hasNext();) {
                final PhyloTree t = pListIter.next();
                t.startNoUndoBlock();
                t.clearHistory();
                t.addHistory(new HistoryEntry("Tree imported from NEXUS format", ctx));
                t.endNoUndoBlock();
            }

            for (Iterator<PhyloTree> iter2 = pList.iterator(); iter2.hasNext();) {
                final PhyloTree pTree = iter2.next();
                pTree.setName(label);
            }
            treeList.addAll(pList);
        }

        // Without an alignment the trees keep no sequence links; with several, only the first is
        // used.
        if (alignmentList.size() == 0) {
            return;
        }
        if (alignmentList.size() > 1) {
            warnings.add("Multiple alignments found. The first one will be used to assign sequences in the tree(s).");
        }
        final Alignment alignment = alignmentList.get(0);

        // for trees and sequences to refer to each other, the tree nodes get references
        // to the alignment sequences with matching names

        final List<String> sequenceNames = getSequenceNames(alignment);
        setSequencesInTrees(alignment, sequenceNames);
    }

    private List<String> getSequenceNames(final Alignment alignment) {
        final List<String> sequenceNames = new ArrayList<>();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            sequenceNames.add(alignment.getSequence(i).getName());
        }
        return sequenceNames;
    }

    private void setSequencesInTrees(final Alignment alignment, final List<String> sequenceNames) {
        for (final PhyloTree tree : treeList) {
            // Every node is tried, internal ones included.
            for (int i = 0; i < tree.getNodeCount(); i++) {
                final PhyloNode node = tree.getNode(i);
                try {
                    // A name not in the list gives index -1, and the resulting
                    // IndexOutOfBoundsException is what starts the second attempt; if that fails
                    // too, the node keeps no sequence.
                    node.setSeq(alignment.getSequence(sequenceNames.indexOf(node.getSeqName())));
                } catch (IndexOutOfBoundsException e1) {
                    try {
                        // the name was not found; retry with Nexus underscores turned into spaces
                        node.setSeq(alignment.getSequence(sequenceNames.indexOf(revNexusName(node.getSeqName()))));
                    } catch (IndexOutOfBoundsException e) {
                        // apparently the id couldn't be resolved to a sequence
                    }
                }
            }
        }
    }

    /**
     * Example: a label 12 or 0.95 that would pass as a bootstrap value becomes '12' or '0.95',
     * while Homo stays as it is.
     */
    private String parseNumbersAsLabels(String s) {
        if (NewickParser.isBootstrapValue(s)) {
            s = "'" + s + "'";
        }
        return s;
    }

    private Alphabet getAlphabet(final FormatCommand format) throws ParseException {
        String type = AlphabetTools.DNATYPE;
        // Only RNA and PROTEIN change the type; any other DATATYPE, such as NUCLEOTIDE, falls back
        // to DNA.
        switch (format.dataType) {
        case "RNA":
            type = AlphabetTools.RNATYPE;
            break;
        case "PROTEIN":
            type = AlphabetTools.PROTEINTYPE;
            break;
        default:
            // DNA was set as default
            break;
        }
        final Alphabet alpha = AlphabetTools.getAlphabet(type);
        // Every symbol gathered from SYMBOLS must be in the chosen alphabet, or the whole parse
        // fails.
        for (final char c : alphabet) {
            if (alpha.getSymbolIndex(c) == -1) {
                throw new ParseException("Found unsupported symbol: " + c, 0);
            }
        }
        return alpha;
    }


    private void addToSequenceList(final UnalignedMatrix cmd, final FormatCommand format) throws ParseException {
        final Map<String, Object> map = cmd.getMap();

        final Alphabet alphabet = getAlphabet(format);

        SequenceList seqList = null;
        // A single sequence goes straight into sequenceList; two or more are wrapped in one list
        // whose type follows the alphabet. An empty matrix adds nothing.
        if (map.size() > 1) { // create list only if more than one sequence
            if (alphabet.getType().equals(AlphabetTools.PROTEINTYPE)) {
                seqList = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
                seqList.startNoUndoBlock();
                seqList.setName("Imported protein sequence list");
            } else {
                seqList = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
                seqList.startNoUndoBlock();
                seqList.setName("Imported nucleotide sequence list");
            }
        }

        // Each sequence gets empty description, names and taxonomy plus one import history entry
        // inside a no-undo block before it is stored.
        for (final Iterator<Object> iter = map.values().iterator(); iter.hasNext();) {
            final Sequence seq = (Sequence) iter.next();
            seq.startNoUndoBlock();
            seq.setDescription("");
            seq.setLatinName("");
            seq.setCommonName("");
            seq.setTaxonomy("");
            seq.addHistory(new HistoryEntry("Imported from Nexus format", ctx));
            seq.endNoUndoBlock();
            if (seqList != null) { // multiple sequences, add to list
                seqList.addSequence(seq);
            } else {
                sequenceList.add(seq);
            }

        }

        // The list's no-undo block, opened when it was created, is closed only after all sequences
        // are added.
        if (seqList != null) {
            seqList.addHistory(new HistoryEntry("Imported from Nexus format", ctx));
            seqList.endNoUndoBlock();
            sequenceList.add(seqList);
        }
    }

    private void addToAlignmentList(final AlignedMatrix matrix, final FormatCommand format) {
        final Alignment alignment = matrix.getAlignment();
        // An alignment without sequences is never added, so it does not count as the first
        // alignment anywhere else.
        if (alignment.getSequenceCount() == 0) {
            // mark the empty alignment as no longer in use and drop it
            alignment.increaseUsage();
            alignment.decreaseUsage();
            return;
        }
        alignment.startNoUndoBlock();
        // Per-sequence entries are added while child histories are held back, then one entry is
        // added for the alignment itself.
        alignment.startNoChildHistoriesBlock();
        for (int j = 0; j < alignment.getSequenceCount(); j++) {
            alignment.getSequence(j).addHistory(new HistoryEntry("Imported sequence in Nexus alignment", ctx));
        }
        alignment.endNoChildHistoriesBlock();
        alignment.addHistory(new HistoryEntry("Imported Nexus alignment", ctx));
        alignment.endNoUndoBlock();

        alignmentList.add(alignment);
    }

    /**
     * Unaligned data keeps no gap or missing symbols: the first character of each is removed.
     * Example: with GAP=- the data AC-GT becomes ACGT.
     */
    private String formatSequenceData(final FormatCommand format, String data) {
        if (format.gap.length() > 0) {
            data = removeCharFromString(data, format.gap.charAt(0));
        }
        if (format.missing.length() > 0) {
            data = removeCharFromString(data, format.missing.charAt(0));
        }
        return data;
    }

    /**
     * Copies the pieces between occurrences of c. Example: A-C with c '-' gives to=1, appends A,
     * from=2, then to becomes 3 when none is left, appends C, giving AC; with no occurrence the
     * input is returned unchanged.
     */
    private String removeCharFromString(final String s, final char c) {
        final StringBuffer buf = new StringBuffer(s.length());
        int from = 0;
        int to;
        to = s.indexOf(c);
        if (to < 0) {
            return s;
        }
        while (from < s.length()) {
            buf.append(s.substring(from, to));
            from = to + 1;
            to = s.indexOf(c, from);
            if (to < 0) {
                to = s.length();
            }
        }
        return buf.toString();
    }

    /**
     * Both the gap and the missing symbol become '-', so the two cannot be told apart later.
     * Example: with GAP=. the data AC..T becomes AC--T.
     */
    private String formatAlignmentData(final FormatCommand format, String data) {
        if (!format.gap.equals("-") && format.gap.length() > 0) {
            data = data.replace(format.gap.charAt(0), '-');
        }

        if (!format.missing.equals("-") && format.missing.length() > 0) {
            data = data.replace(format.missing.charAt(0), '-');
        }
        return data;
    }

    /**
     * These getters return the parser's own lists, not copies.
     */
    public List<PhyloTree> getTrees() {
        return treeList;
    }

    public List<ClcObject> getSequences() {
        return sequenceList;
    }

    public List<Alignment> getAlignments() {
        return alignmentList;
    }

    private FormatCommand parseFormat(final Scanner scanner, final String block) throws IOException {
        Token tk = scanner.nextToken();
        String subCmd = toUpperCase(tk);
        final FormatCommand cmd = new FormatCommand();
        // Subcommands are read until the semicolon; each value is the next identifier after the
        // subcommand.
        while (tk.getType() != Token.SEMI) {
            switch (subCmd) {
                case "DATATYPE":
                    cmd.dataType = toUpperCase(scanner.nextIdToken());
                    break;
                case "MISSING":
                    cmd.missing = scanner.nextIdToken().toString();
                    break;
                case "GAP":
                    cmd.gap = scanner.nextIdToken().toString();
                    break;
                case "MATCHCHAR":
                    cmd.match = scanner.nextIdToken().toString();
                    break;
                case "INTERLEAVE":
                    cmd.interleaved = true;
                    break;
                case "SYMBOLS":
                    // Only the first character of each space-separated piece is kept. Example:
                    // symbols "0 1 2" adds 0, 1 and 2, but "ACGT" adds only A.
                    tk = scanner.nextIdToken();
                    for (final String s : tk.toString().split("\\s+")) {
                        if (s.length() > 0) {
                            alphabet.add(s.charAt(0));
                        }
                    }
                    break;
                default:
                    // Unknown subcommands, together with anything addWarning's skipIfEqual
                    // consumes, are left out of the result.
                    addWarning(block, "FORMAT", subCmd);
            }
            tk = scanner.nextToken();
            subCmd = toUpperCase(tk);
        }
        return cmd;
    }

    private void assertNotPolymorphicOrUncertain(final Token tk, final String id) throws ParseException {
        final TokenConst type = tk.getType();
        // Braces mark polymorphic sites and parentheses uncertain ones; both abort the parse.
        if (type == Token.LCURL || type == Token.RCURL) {
            throw new ParseException(
                    "Polymorphic sites are not supported. Found polymorphic sites in the sequence for taxon " + id + ".",
                    0);
        } else if (type == Token.LPAREN || type == Token.RPAREN) {
            throw new ParseException(
                    "Uncertain sites are not supported. Found uncertain sites in the sequence for taxon " + id + ".", 0);
        }
    }

    private void assertFromAlphabet(final Alphabet alphabet, final String s, final String id,
            final boolean allowGaps) throws ParseException {
        // verifyToAlphabet returns null when every symbol fits, otherwise the text reported as
        // undefined.
        final String incorrect = AlphabetTools.verifyToAlphabet(s, alphabet, allowGaps);
        if (incorrect != null) {
            throw new ParseException(
                    "The sequence for taxon " + id + " contains undefined symbols: " + incorrect, 0);
        }
    }

    private UnalignedMatrix parseUnalignedMatrix(final Scanner scanner, final FormatCommand format)
            throws IOException, ParseException {
        final Alphabet alphabet = getAlphabet(format);
        final UnalignedMatrix matrix = new UnalignedMatrix(alphabet);
        Token tk = new Token(Token.UNDEF);
        // Each outer pass reads one row: a taxon name and then its data tokens.
        while (tk.getType() != Token.SEMI) {
            // new taxon
            boolean endOfLine; // there is a small chance that Nexus seq data is missing, ensure that we do not get in a endless loop
            tk = scanner.nextIdToken();
            final String id = revNexusName(tk);
            String data = null;
            do {
                tk = scanner.nextToken();
                if (tk.getType() == Token.ID) {
                    // Gap and missing symbols are removed before the check, and gaps are not
                    // allowed in what remains.
                    data = formatSequenceData(format, tk.toString());

                    assertFromAlphabet(alphabet, data, id, false);

                    // With interleaved data the same name shows up in several rows, and each row's
                    // data is appended to that name.
                    matrix.append(id, data);
                } else {
                    assertNotPolymorphicOrUncertain(tk, id);
                }
                // A non-interleaved row ends at a comma and an interleaved one at end of line; a
                // semicolon ends both the row and the matrix.
                endOfLine = (!format.interleaved && tk.getType() == Token.COMMA)
                        || (format.interleaved && tk.getType() == Token.EOL);
            } while (tk.getType() != Token.SEMI && !endOfLine);
            // A semicolon right after a row is consumed here so the outer loop ends and no
            // semicolon is read as a taxon name.
            if (scanner.peekNextToken().getType() == Token.SEMI) {
                tk = scanner.nextToken();
            }
        }
        matrix.finish();
        return matrix;
    }

    private AlignedMatrix parseAlignedMatrix(final Scanner scanner, final FormatCommand format)
            throws IOException, ParseException {
        // '\0' stands for no match character; removing it from the data before the alphabet check
        // then changes nothing.
        final char matchSymbol = format.match.length() > 0 ? format.match.charAt(0) : '\0';

        final Alphabet alphabet = getAlphabet(format);
        final AlignedMatrix matrix = new AlignedMatrix(alphabet);
        List<String> matrixLabels = new ArrayList<>();
        Token tk = new Token(Token.UNDEF);
        while (tk.getType() != Token.SEMI) {
            // new taxon
            boolean endOfLine; // there is a small chance that Nexus seq data is missing, ensure that we do not get in a endless loop
            tk = scanner.nextIdToken();
            final String name = revNexusName(tk);
            final String orgName = tk.toString();
            int length = 0;
            do {
                tk = scanner.nextToken();
                if (tk.getType() == Token.ID) {
                    final String data = formatAlignmentData(format, tk.toString());

                    // skip the matchSign
                    assertFromAlphabet(alphabet, data.replace(String.valueOf(matchSymbol), ""), name, true);

                    matrix.append(name, data, matchSymbol);
                    length += data.length();

                    // accept taxa not specified in TAXA block and only if all taxa have not been specified
                    if (!matrixLabels.contains(orgName)) {
                        matrixLabels.add(orgName);
                    }
                    // A label missing from TAXLABELS is added while fewer than NTAX labels are
                    // known and rejected once the list is full; with NTAX unset every new label is
                    // accepted.
                    if (!taxaLabels.contains(orgName)) {
                        if (taxaLabels.size() == nrOfTaxa) {
                            throw new ParseException(
                                    "Taxon label "
                                    + orgName
                                    + " was not specified as part of TAXLABELS in TAXA block.",
                                    0);
                        }
                        taxaLabels.add(orgName);
                    }
                } else {
                    assertNotPolymorphicOrUncertain(tk, orgName);
                }
                // A non-interleaved row ends once its data reaches NCHAR, so it may span lines.
                // Example: NCHAR=10 with ACGTA and CGTAC ends after the second token.
                endOfLine = (!format.interleaved && length >= nrOfChar) || (format.interleaved && tk.getType() == Token.EOL);
            } while (tk.getType() != Token.SEMI && !endOfLine);
            // This check runs only when the row ended on a data token, that is, when it overshot
            // NCHAR. Example: NCHAR=10 with tokens of 6 and 6 letters gives 12 and throws.
            if (tk.getType() == Token.ID) {
                if (length != nrOfChar && ! format.interleaved) {
                    throw new ParseException("The sequence length (" + length + ") for taxon " + orgName
                                        + " is different than NCHAR (" + nrOfChar + ").", 0);
                }
            }

            if (scanner.peekNextToken().getType() == Token.SEMI) {
                tk = scanner.nextToken();
            }
        }
        // Only the first aligned matrix decides taxaLabels and nrOfTaxa; later matrices are
        // checked against those.
        if (alignmentList.size() == 0) {
            // first alignment block, keep the labels
            taxaLabels = matrixLabels;
            nrOfTaxa = taxaLabels.size();
        }
        return matrix;
    }

    /**
     * Quoted names are kept exactly; unquoted ones go through the underscore rules.
     */
    static String revNexusName(final Token tk) {
        final TokenConst type = tk.getType();
        final String s = (String) tk.getValue();
        if (type == Token.SINGLEQUOTE || type == Token.DOUBLEQUOTE) {
            return s;
        }
        return revNexusName(s);
    }

    /**
     * Double underscores stand for one literal underscore and single ones for spaces. Example:
     * Homo_sapiens__x becomes Homo sapiens_x.
     */
    static String revNexusName(final String s) {
        String s2 = s.replaceAll("__", "!!");
        s2 = s2.replaceAll("_", " ");
        return s2.replaceAll("!!", "_");
    }

    /**
     * Reads identifiers until END in any letter case; the constructor ignores the token returned.
     */
    private Token skipBlock() throws IOException {
        Token token;
        for (token = scanner.nextIdToken(); !match(token, END); token = scanner.nextIdToken()) {
            // nothing to do
        }
        return token;
    }

    private Token skipToNextCommand() throws IOException {
        // assuming commands may override several lines but are terminated by semicolon ...
        Token token = scanner.nextToken();
        while (token.getType() != Token.SEMI) {
            token = scanner.nextToken();
        }
        return scanner.nextIdToken();
    }

    /**
     * Only punctuation and value tokens that Newick text needs are kept; every other type, and a
     * token without a value, gives an empty string.
     */
    private String tokenString(final Token token) {
        TokenConst type = token.getType();
        final Object value = token.getValue();
        if (value == null
                || (type != Token.COLON && type != Token.COMMA && type != Token.LPAREN && type != Token.RPAREN
                        && type != Token.ID && type != Token.NUMBER && type != Token.SINGLEQUOTE
                        && type != Token.DOUBLEQUOTE)) {
            return "";
        }
        return value.toString();
    }

    private boolean match(final Token token, final String st) {
        return token.toString().toLowerCase().equals(st.toLowerCase());
    }

    private void addWarningAndSkip(final String block, final String command) throws IOException {
        addWarningAndSkip(block, command, "");
    }

    private void addWarningAndSkip(final String block, final String command, final String extra) throws IOException {
        // The warning gives the scanner's current line, then the rest of the command is skipped so
        // parsing resumes at the next command.
        warnings.add("Line " + scanner.getLineNumber() + ": Unsupported command in " + block + " block: "  + command + ". "
                + extra + "Skipping until next semicolon.");
        scanner.skipToSemiColon();
    }

    private void addWarning(final String block, final String command, final String subcommand) throws IOException {
        warnings.add("Line " + scanner.getLineNumber() + ": Unsupported subcommand in " + command + " command in " + block
                + " block: " + subcommand + ".");
        // Calls the scanner's skipIfEqual after recording the warning, before the caller reads its
        // next token.
        scanner.skipIfEqual();
    }

    private static String toUpperCase(final Token token) {
        return toUpperCase(token.toString());
    }

    private static String toUpperCase(final String s) {
        // The English locale makes sure begin always becomes BEGIN, whatever the default locale's
        // case rules are.
        return s.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public List<String> getWarnings() {
        // Returns a read-only snapshot, so warnings added later do not show up in a list already
        // handed out.
        return Collections.unmodifiableList(new ArrayList<>(warnings));
    }

}
