/*
 * Reads a NEXUS document in one pass inside the constructor and turns its TAXA, TREES, UNALIGNED,
 * CHARACTERS and DATA blocks into trees, standalone sequences or sequence lists, and alignments,
 * which the three getters then expose. The constructor pulls tokens one at a time, remembers the
 * block it is in, and handles each recognised command inline or through parseFormat,
 * parseSequences and parseAlignment. The last FORMAT command is kept in a field and used by the
 * following MATRIX command, and TRANSLATE mappings are applied to TREE commands read after them.
 * Tree text is only buffered while reading and is turned into tree objects after the input ends.
 */
package com.zalvevio.baseimplementation.importplugins;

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
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NexusImporter
{
    /**
     * Created in the constructor with its own character classes; all parsing methods read from
     * this single stream.
     */
    private final NexusTokenizer tokenizer;

    /**
     * Command names are stored in lowercase here; the set built from them also gets uppercase
     * copies, and the constructor looks commands up after lowercasing the token, so a command
     * matches in any case.
     */
    private final String[] commandNames = new String[]{"tree", "charlabels", "format", "dimensions", "taxlabels", "matrix", "translate"};
    /**
     * Block names are matched against the token as read, so only the all-lowercase or
     * all-uppercase spelling (taxa or TAXA) counts as a known block.
     */
    private final String[] blockNames = new String[]{"trees", "taxa", "characters", "unaligned", "data"};

    private final Set<String> commandNameSet = new HashSet<String>();
    private final Set<String> blockNameSet = new HashSet<String>();

    /**
     * Set by DIMENSIONS NTAX in a TAXA block and used as the upper limit for TAXLABELS; it stays 0
     * if no such command is seen.
     */
    private int taxaCount;
    private final List<String> taxonLabels = new ArrayList<String>();
    /**
     * Maps a tree label from TRANSLATE, for example 1, to the name that replaces it in tree text.
     */
    private final Map<String, String> translations = new HashMap<String, String>();

    /**
     * Filled in step with treeBuffers: index i of each list belongs to the same TREE command.
     */
    private final List<String> treeNames = new ArrayList<String>();
    private final List<StringBuffer> treeBuffers = new ArrayList<StringBuffer>();
    private final List<PhyloTree> trees = new ArrayList<PhyloTree>();

    /**
     * Holds single sequences and sequence lists from UNALIGNED matrices.
     */
    private final List<ClcObject> objects = new ArrayList<ClcObject>();
    private final List<Alignment> alignments = new ArrayList<Alignment>();
    private final ApplicationContext context;
    /**
     * The most recent FORMAT command, shared by the MATRIX command that follows it.
     */
    private FormatCommand format;


    /**
     * All parsing happens here, so a finished instance only serves results; an IOException or
     * ParseException leaves no usable importer.
     */
    public NexusImporter(Reader reader, ApplicationContext context) throws IOException, ParseException
    {
        this.context = context;
        // Store command names and block names in hash set
        for (int i = 0; i < commandNames.length; i++)
        {
            commandNameSet.add(commandNames[i]);
            commandNameSet.add(commandNames[i].toUpperCase());
        }
        for (int i = 0; i < blockNames.length; i++)
        {
            blockNameSet.add(blockNames[i]);
            blockNameSet.add(blockNames[i].toUpperCase());
        }

        // setup the tokenizer and its word characters
        tokenizer = new NexusTokenizer(reader, 1024)
        {

            protected void init()
            {
                // resetSyntax clears every character class, so only the characters named below
                // form words; others, tabs included, come back as single-character tokens.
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
                // Symbols such as ?, -, * and . are word characters, so gap and missing symbols
                // stay inside sequence words and FORMAT values.
                st.wordChars('*', '*');
                st.wordChars('\u00A0', '\u00FF');
                st.quoteChar('\"');
                st.quoteChar('\'');
                st.whitespaceChars(' ', ' ');
                // Line ends come through as tokens, which the matrix parsers use to tell where one
                // row ends.
                st.eolIsSignificant(true);
            }
        };
        // Text between [ and ] is treated as a comment by the tokenizer.
        tokenizer.setCommentDelimiters('[', ']');

        // Check that first token is NEXUS
        Token tok = tokenizer.nextIdToken();
        Token previousTok;
        String currentBlock = null;

        // The first identifier must read NEXUS in any case, otherwise the input is rejected before
        // any block is read.
        if (!isWordEqualTo(tok, "NEXUS"))
        {
            throw new IOException("Invalid Nexus format");
        }

        previousTok = tok;

        // Loop through tokens and fill data structurs
        while ((tok = tokenizer.nextIdToken()).getType() != Token.EOF)
        {
            // Check if block is starting.
            if (isWordEqualTo(previousTok, "BEGIN") && blockNameSet.contains(tok.toString()))
            {
                currentBlock = tok.toString();
                // Skips the rest of the BEGIN command up to its semicolon and moves tok to the
                // first word of the block, so that word is checked as a command below.
                tok = skipCommand();
            }
            else
            {
                // Unknown block: skip to its END
                if (isWordEqualTo(previousTok, "BEGIN"))
                {
                    // The return value is dropped, so tok remains the block name and is simply
                    // passed over as a non-command.
                    skipBlock();
                }
            }

            // Tokens that are not commands, including command arguments left unread, are skipped
            // one by one.
            if (!commandNameSet.contains(tok.toString().toLowerCase()))
            {
                previousTok = tok;
                continue;
            }

            String commandName = tok.toString();
            // parse the command
            if (equalsIgnoreCase(currentBlock, "taxa"))
            {
                if (equalsIgnoreCase(commandName, "dimensions"))
                {
                    Token keyTok = tokenizer.nextIdToken();
                    Token tok2 = tokenizer.nextIdToken();
                    // Two identifiers are read as key and value, for example NTAX and 3 from
                    // NTAX=3; other keys are consumed and ignored.
                    if (isWordEqualTo(keyTok, "ntax"))
                    {
                        taxaCount = Integer.parseInt((String) tok2.getValue());
                    }
                } else if (equalsIgnoreCase(commandName, "taxlabels"))
                {
                    Token labelTok = tokenizer.nextIdToken();
                    while (labelTok.getType() != Token.SEMI)
                    {
                        // Because taxaCount starts at 0, a TAXLABELS command that comes before
                        // DIMENSIONS NTAX fails on its first label.
                        if (taxonLabels.size() >= taxaCount)
                        {
                            throw new IOException("Numer of labels does not correspond to number of taxa specified");
                        }
                        taxonLabels.add(decodeUnderscores((String) labelTok.getValue()));
                        labelTok = tokenizer.nextToken();
                        // Skips any tokens between labels, such as line ends, until the next word
                        // or the closing semicolon.
                        while (labelTok.getType() != Token.SEMI && labelTok.getType() != Token.ID)
                        {
                            labelTok = tokenizer.nextToken();
                        }
                    }
                }
            } else if (equalsIgnoreCase(currentBlock, "trees"))
            {
                if (equalsIgnoreCase(commandName, "tree"))
                {
                    Token treeTok = tokenizer.nextToken();
                    if (!tokenizer.isIdType(treeTok.getType()))
                    {
                        throw new ParseException("Malformed Nexus Format. Tree name is missing, but found: " + treeTok.getValue(), 0);
                    }
                    String treeName = treeTok.toString();
                    treeTok = tokenizer.nextToken();
                    // A multi-word unquoted name would fail here, because the token after the name
                    // must be an equal sign.
                    Token.checkToken(treeTok, Token.EQUAL, "Malformed Nexus Format. Tree name should be a single token followed by an equal sign. Names consisting of multiple words should be quoted.");
                    treeTok = tokenizer.nextToken();
                    StringBuffer treeData = new StringBuffer();
                    // Rebuilds the Newick text from tokens; tokenText drops line ends and any
                    // other token type it does not list.
                    while (treeTok.getType() != Token.SEMI)
                    {
                        String text = tokenText(treeTok);
                        String t = treeTok.toString();
                        // Only a label followed by a colon, which is a label with a branch length,
                        // is translated or re-quoted.
                        if (tokenizer.isIdType(treeTok.getType()) && tokenizer.peekNextToken().getType() == Token.COLON)
                        {
                            if (translations.containsKey(t))
                            {
                                text = translations.get(t);
                                // A translated name that reads as a number is put in single quotes
                                // so the Newick parser reads it as a label, for example 0.5
                                // becomes '0.5'.
                                if (NewickParser.isDoubleLiteral(text))
                                {
                                    text = "'" + text + '\'';
                                }
                            } else if (treeTok.getType() == Token.SINGLEQUOTE || treeTok.getType() == Token.DOUBLEQUOTE)
                            {
                                // Puts the string form of the quote token type around the text on
                                // both sides, so the label is quoted again in the rebuilt tree.
                                text = treeTok.getType().toString() + text + treeTok.getType().toString();
                            }
                        }
                        treeData.append(text);
                        treeTok = tokenizer.nextToken();
                    }
                    // tokenText never outputs the closing semicolon, so it is added here to end
                    // the Newick string.
                    treeData.append(";");
                    treeNames.add(treeName);
                    treeBuffers.add(treeData);
                }

                else if (equalsIgnoreCase(commandName, "translate"))
                {
                    // Each TRANSLATE entry is read as three tokens: label, name, and a comma or
                    // the final semicolon. The loop ends after the semicolon.
                    Token endTok = new Token(Token.UNDEF);
                    while (endTok.getType() != Token.SEMI)
                    {
                        Token nr = tokenizer.nextToken();
                        Token name = tokenizer.nextToken();
                        endTok = tokenizer.nextToken();
                        // A pair is stored only if both label and name are plain words; quoted
                        // names are passed over.
                        if (nr.getType() == Token.ID)
                        {
                            if (name.getType() == Token.ID)
                            {
                                translations.put(tokenText(nr), tokenText(name));
                            }
                        }
                    }
                }
            } else if (equalsIgnoreCase(currentBlock, "unaligned"))
            {
                if (equalsIgnoreCase(commandName, "dimensions"))
                {
                    // The DIMENSIONS values are read and ignored here.
                    tokenizer.nextIdToken();
                    tokenizer.nextIdToken();
                } else if (equalsIgnoreCase(commandName, "format"))
                {
                    format = parseFormat(tokenizer);
                    // Unaligned data keeps its own flag, separate from the aligned flag set for
                    // CHARACTERS and DATA.
                    format.aligned = false;
                } else if (equalsIgnoreCase(commandName, "matrix"))
                {
                    // The MATRIX command uses whatever FORMAT was parsed last.
                    SequenceCollector sc = parseSequences(tokenizer, format);
                    addSequences(sc, format);
                }
            } else if (equalsIgnoreCase(currentBlock, "characters") || equalsIgnoreCase(currentBlock, "data"))
            {
                if (equalsIgnoreCase(commandName, "dimensions"))
                {
                    tokenizer.nextIdToken();
                    tokenizer.nextIdToken();
                } else if (equalsIgnoreCase(commandName, "format"))
                {
                    format = parseFormat(tokenizer);
                    format.aligned = true;
                }
                
                else if (equalsIgnoreCase(commandName, "matrix"))
                {
                    // The alignment is built from the rows and then kept or dropped by
                    // addAlignment.
                    addAlignment(parseAlignment(tokenizer, format), format);
                }
                
                
            }
            previousTok = tok;
        }
        if (treeNames.size() != treeBuffers.size())
        {
            throw new IOException("Number of trees in nexus file does not match number of tree labels");
        }
        int treeCounter = 0;
        PhyloTreeFactory treeFactory = new PhyloTreeFactory();
        for (String t : treeNames)
        {
            String treeName = decodeUnderscores(t);
            StringBuffer buffer = treeBuffers.get(treeCounter++);
            // One buffer can give more than one tree, and all of them get the same decoded name.
            List treeList = treeFactory.getTreeFromNewick(buffer.toString());
            Iterator it = treeList.iterator();
            while (it.hasNext())
            {
                PhyloTree tree = (PhyloTree) it.next();
                // History is cleared and replaced by one import entry in a no-undo block, so the
                // import cannot be undone step by step.
                tree.startNoUndoBlock();
                tree.clearHistory();
                tree.addHistory(new HistoryEntry("Tree imported from NEXUS format",context));
                tree.endNoUndoBlock();
            }
            it = treeList.iterator();
            while (it.hasNext())
            {
                PhyloTree tree = (PhyloTree) it.next();
                tree.setName(treeName);
            }
            trees.addAll(treeList);
        }
    }


    /**
     * Any datatype other than rna or protein, in any case, gives the DNA alphabet.
     */
    private Alphabet alphabetFromFormat(FormatCommand format)
    {
        String alphId = AlphabetTools.DNATYPE;
        if (equalsIgnoreCase(format.datatype, "rna"))
        {
            alphId = AlphabetTools.RNATYPE;
        } else if (equalsIgnoreCase(format.datatype, "protein"))
        {
            alphId = AlphabetTools.PROTEINTYPE;
        }
        return AlphabetTools.getAlphabet(alphId);
    }

    /**
     * More than one sequence is grouped into a single protein or nucleotide list; exactly one is
     * added on its own; none adds nothing.
     */
    private void addSequences(SequenceCollector sc, FormatCommand format)
    {
        Map sequences = sc.getBuilders();
        Alphabet alph = alphabetFromFormat(format);
        SequenceList list = null;
        if (sequences.size() > 1)
        {
            if (alph.getType().equals(AlphabetTools.PROTEINTYPE))
            {
                list = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
                // The list's no-undo block stays open while sequences are added and is closed
                // after the list's history entry below.
                list.startNoUndoBlock();

                list.setName("Imported protein sequence list");
            } else
            {
                list = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
                list.startNoUndoBlock();

                list.setName("Imported nucleotide sequence list");
            }
        }
        for (Iterator iter = sequences.values().iterator(); iter.hasNext();)
        {
            Sequence s = (Sequence) iter.next();
            // The descriptive fields are emptied and one import history entry is added for each
            // sequence.
            s.startNoUndoBlock();
            s.setDescription("");
            s.setLatinName("");
            s.setCommonName("");
            s.setTaxonomy("");
            s.addHistory(new HistoryEntry("Imported from Nexus format",context));
            s.endNoUndoBlock();
            if (list != null)
            {
                list.addSequence(s);
            } else
            {
                objects.add(s);
            }
        }
        if (list != null)
        {
            list.addHistory(new HistoryEntry("Imported from Nexus format",context));
            list.endNoUndoBlock();
            objects.add(list);
        }
    }

    /**
     * An alignment with rows is kept with history on each sequence and on the alignment itself; an
     * empty one is not kept.
     */
    private void addAlignment(AlignmentNameIndex ai, FormatCommand format)
    {
        Alignment a = ai.finish();
        if (a.getSequenceCount() == 0)
        {
            // For an empty alignment the usage count is raised and then lowered once, and the
            // object is dropped.
            a.increaseUsage();
            a.decreaseUsage();
        } else
        {
            a.startNoUndoBlock();
            // Child history is paused while each sequence gets its entry, then the alignment gets
            // its own entry.
            a.startNoChildHistoriesBlock();
            for (int i = 0; i < a.getSequenceCount(); i++)
            {
                a.getSequence(i).addHistory(new HistoryEntry("Imported sequence in Nexus alignment",context));
            }
            a.endNoChildHistoriesBlock();
            a.addHistory(new HistoryEntry("Imported Nexus alignment",context));
            a.endNoUndoBlock();
            alignments.add(a);
        }
    }

    /**
     * For unaligned data, gap and missing symbols are removed, not replaced; only the first
     * character of each setting is used.
     */
    private String stripFormatChars(FormatCommand format, String bases)
    {
        if (format.gap.length() > 0)
        {
            bases = removeChar(bases, format.gap.charAt(0));
        }

        if (format.missing.length() > 0)
        {
            bases = removeChar(bases, format.missing.charAt(0));
        }
        return bases;
    }

    /**
     * Copies the pieces between matches. For a-c-g and -, the pieces a, c and g are appended and
     * acg is returned; a string without the character is returned as it is.
     */
    private String removeChar(String original, char toRemove)
    {
        StringBuffer result = new StringBuffer(original.length());
        int start = 0;
        int end = original.indexOf(toRemove);
        if (end < 0)
        {
            return original;
        }
        while (start < original.length())
        {
            result.append(original.substring(start, end));
            start = end + 1;
            end = original.indexOf(toRemove, start);
            if (end < 0)
            {
                // After the last match, end points past the string so the final piece is copied
                // and the loop stops.
                end = original.length();
            }
        }
        return result.toString();
    }

    /**
     * For aligned data, gap and missing symbols become -, so columns stay in place. With gap . and
     * missing ?, AC.?T becomes AC--T.
     */
    private String normalizeGapChars(FormatCommand format, String bases)
    {
        if (!format.gap.equals("-") && format.gap.length() > 0)
        {
            bases = bases.replace(format.gap.charAt(0), '-');
        }

        if (!format.missing.equals("-") && format.missing.length() > 0)
        {
            bases = bases.replace(format.missing.charAt(0), '-');
        }
        return bases;
    }

    /**
     * Returns the live list, not a copy; the same is true of the two getters below.
     */
    public List<PhyloTree> getTrees()
    {
        return trees;
    }

    public List<ClcObject> getObjects()
    {
        return objects;
    }

    public List<Alignment> getAlignments()
    {
        return alignments;
    }

    /**
     * Reads FORMAT settings up to the semicolon. Each known key takes the next identifier as its
     * value, interleave only sets a flag, and other words are ignored.
     */
    private FormatCommand parseFormat(Scanner tokenizer) throws IOException
    {
        Token tok = new Token(Token.UNDEF);
        FormatCommand result = new FormatCommand();
        while (tok.getType() != Token.SEMI)
        {
            tok = tokenizer.nextToken();
            if (isWordEqualTo(tok, "datatype"))
            {
                result.datatype = (String) tokenizer.nextIdToken().getValue();
            } else if (isWordEqualTo(tok, "missing"))
            {
                result.missing = (String) tokenizer.nextIdToken().getValue();
            } else if (isWordEqualTo(tok, "gap"))
            {
                result.gap = (String) tokenizer.nextIdToken().getValue();
            } else if (isWordEqualTo(tok, "matchchar"))
            {
                result.match = (String) tokenizer.nextIdToken().getValue();
            } else if (isWordEqualTo(tok, "interleave"))
            {
                result.interleaved = true;
            }
        }
        return result;
    }

    /**
     * Each row is a name followed by one or more sequence chunks up to a line end or semicolon;
     * every chunk is stripped and added under that name.
     */
    private SequenceCollector parseSequences(Scanner tokenizer, FormatCommand format) throws IOException
    {
        SequenceCollector sc = new SequenceCollector(alphabetFromFormat(format));
        Token tok = new Token(Token.UNDEF);
        while (tok.getType() != Token.SEMI)
        {
            Token tokName = tokenizer.nextIdToken();
            String name = decodeUnderscores((String) tokName.getValue());
            do
            {
                tok = tokenizer.nextToken();
                if (tok.getType() == Token.ID)
                {
                    String bases = (String) tok.getValue();
                    bases = stripFormatChars(format, bases);
                    sc.addData(name, bases);
                }
            } while (tok.getType() != Token.SEMI && tok.getType() != Token.EOL);

            // A semicolon on its own line after the last row is consumed here, which ends the
            // outer loop.
            Token check = tokenizer.peekNextToken();
            if (check.getType() == Token.SEMI)
            {
                tok = tokenizer.nextToken();
            }
        }
        sc.finishBuilders();
        return sc;
    }


    /**
     * Same row reading as parseSequences, but gap symbols are turned into - and the match
     * character goes to the index with each chunk.
     */
    private AlignmentNameIndex parseAlignment(Scanner tokenizer, FormatCommand format) throws IOException
    {
        // A char value of 0 is passed when no matchchar was given.
        char match = (format.match.length() > 0) ? format.match.charAt(0) : 0;
        AlignmentNameIndex ai = new AlignmentNameIndex(alphabetFromFormat(format));
        Token tok = new Token(Token.UNDEF);
        while (tok.getType() != Token.SEMI)
        {
            Token tokName = tokenizer.nextIdToken();
            String name = decodeUnderscores((String) tokName.getValue());
            do
            {
                tok = tokenizer.nextToken();
                if (tok.getType() == Token.ID)
                {
                    String bases = (String) tok.getValue();
                    bases = normalizeGapChars(format, bases);
                    ai.addInfo(name, bases, match);
                }
            } while (tok.getType() != Token.SEMI && tok.getType() != Token.EOL);

            Token check = tokenizer.peekNextToken();
            if (check.getType() == Token.SEMI)
            {
                tok = tokenizer.nextToken();
            }
        }
        return ai;
    }

    /**
     * Underscores become spaces and a double underscore becomes one underscore: Homo_sapiens__x
     * gives Homo sapiens_x.
     */
    private String decodeUnderscores(String s)
    {
        return s.replaceAll("__", "!!").replaceAll("_", " ").replaceAll("!!", "_");
    }

    /**
     * Reads identifiers until one reads END in any case, skipping a block that is not handled.
     */
    private Token skipBlock() throws IOException
    {
        Token tok = tokenizer.nextIdToken();
        while (!isWordEqualTo(tok, "END"))
        {
            tok = tokenizer.nextIdToken();
        }
        return tok;
    }

    /**
     * Skips to the semicolon of the current command and returns the identifier after it.
     */
    private Token skipCommand() throws IOException
    {
        Token tok = tokenizer.nextToken();
        while (tok.getType() != Token.SEMI)
        {
            tok = tokenizer.nextToken();
        }
        return (tokenizer.nextIdToken());
    }

    /**
     * Gives the text of a token for tree rebuilding; other types, and tokens without a value, give
     * an empty string.
     */
    private String tokenText(Token tok)
    {
        TokenConst type = tok.getType();
        Object value = tok.getValue();

        if (value == null)
        {
            return "";
        }
        if (type == Token.COLON || type == Token.COMMA || type == Token.LPAREN || type == Token.RPAREN || type == Token.ID
                || type == Token.NUMBER || type == Token.SINGLEQUOTE || type == Token.DOUBLEQUOTE)
        {
            return (value.toString());
        } else
        {
            return "";
        }
    }

    /**
     * Compares the token's text with the word, ignoring case.
     */
    private boolean isWordEqualTo(Token tok, String string)
    {
        return (tok.toString().toLowerCase().equals(string.toLowerCase()));
    }

    /**
     * Ignores case; both arguments must be non-null.
     */
    private boolean equalsIgnoreCase(String s1, String s2)
    {
        return s1.toLowerCase().equals(s2.toLowerCase());
    }
}
