package com.zalvevio.baseimplementation.importplugins;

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
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File importer for Nexus files.<br>
 * 
 * This importer reads a Nexus file and tries to parse any contained alignment and phylogenetic tree blocks.
 * An attempt to match the taxa in the tree(s) with the taxa in the alignment is made.
 * The current implementation has caveats, so it is recommended to manually inspect 
 * the contents of the Nexus file and the outcome of the import process.
 * <ul>
 * <li>Taxa and Trees blocks: the mapping of names within the imported tree is approximate, and not guaranteed to work</li>
 * <li>Taxa that are present in the matrix, but not in the tree(s), are not assigned a PhyloNode</li>
 * <li>Polymorphic ({...}) and uncertain ((...)) sites are not supported</li>
 * <li>The semicolon ends the MATRIX command. Names containing the semicolon
 *     character are thus unsupported.</li>
 * </ul>
 * 
 * Notice that the Nexus format is case insensitive; commands and block names are compared in upper case.
 * 
 * Note also that spaces in names are represented in a file by underscores, e.g. 'Homo_sapiens' .<br>
 * Underscores which should really be part of a name are distinguishable from spaces because they are doubled in a file: 'Homer__Simpson'
 */
public final class NexusImporter implements WarningAble {
    /**
     * Commands that are part of the Nexus standard block definitions, which are supported
     * by this importer.<br>
     * Block names should be upper case. See also toUpperText()
     */
	private static final Set<String> supportedBlocks = Stream.of("trees", "taxa", "characters", "unaligned", "data")
			.map(NexusImporter::toUpperText)
			.collect(Collectors.toSet());
	/** The instance that does actual tokenization, parsing etc. */
	private final QuotedTokenScanner tokenizer;
	private int taxaCount = -1;    // NTAX: Number of taxa
	private int charCount = -1;    // NCHAR: Number of characters in a single sequence
	private List<String> taxonLabels = new ArrayList<String>();

	/** Map of all translation labels and symbols, where keys are labels */
	private final Map<String, String> translateMap = new HashMap<>();
	/** Number of tree names must always be identical to the number of tree buffers. Corresponding entries share the index. */
	private final List<String> treeNames = new ArrayList<>();
	/** Number of tree buffers must always be identical to the number of tree names. Corresponding entries share the index. */
	private final List<StringBuffer> treeBuffers = new ArrayList<>(); // Contains Newick trees in a String, one per buffer
	private final List<PhyloTree> trees = new ArrayList<>();
	/** These CLC objects are currently sequences and/or a sequence list. */
	private final List<ClcObject> clcObjects = new ArrayList<>();
	private final List<Alignment> alignments = new ArrayList<>();
	/** List of all symbols which are used within all of the sequences. */
	private final List<Character> symbols = new ArrayList<>();
	private final ApplicationContext applicationContext;
	private FormatCommand formatSettings;

	/** Tells about any potentional problems after import and parsing */
	private final List<String> warnings = new ArrayList<>();

	/**
	 * Magically imports a buffered Nexus file.
	 * Constructs a new importer, and parses the actual contents.
	 */
	public NexusImporter(final Reader reader, ApplicationContext applicationContext) throws IOException, ParseException {
		this.applicationContext = applicationContext;
		this.tokenizer = new QuotedTokenScanner(reader, 1024) {
			@Override
			protected void init() {
				// After resetSyntax every character is ordinary, so only the ranges set here
				// become word, quote or whitespace characters. Digits are word characters too, so
				// numbers arrive as words (hence the String casts before Integer.parseInt), and
				// characters such as ( ) , ; = { } arrive as single-character tokens.
				this.st.resetSyntax();
				this.st.wordChars('_', '_');    // As long as word uses the '_' character, we will never need to
												// double track space-to-underscore translations
				this.st.wordChars('-', '-');    // May be needed to parse negative numbers
				this.st.wordChars('/', '/');    // Other alphabets than ACGT
				this.st.wordChars('+', '+');    // Other alphabets than ACGT
				this.st.wordChars('.', '.');    // Names and other tokens containing a dot
				this.st.wordChars('0', '9');
				this.st.wordChars('a', 'z');
				this.st.wordChars('A', 'Z');
				this.st.wordChars('?', '?');    // These characters are used in the AminoAcid alphabet
				this.st.wordChars('*', '*');    // These characters are used in the AminoAcid alphabet
				this.st.wordChars(160, 255);
				this.st.quoteChar('\"');
				this.st.quoteChar('\'');
				this.st.whitespaceChars(32, 32);
				this.st.eolIsSignificant(true);
			}

		};
		this.tokenizer.setQuoteChars('[', ']');

		Token currentToken = this.tokenizer.nextIdToken();
		Token lastToken;
		String currentBlockName = "";
		String currentCommandName;
		if (!this.isToken(currentToken, "NEXUS")) {
			throw new ParseException("Invalid Nexus format", 0);
		}
		while (true) {
			lastToken = currentToken;
			currentToken = this.tokenizer.nextIdToken();
			if (currentToken.getType() == Token.EOF) {
				break;
			}
			if (this.isToken(lastToken, "BEGIN")) {
				// We have found a new BEGIN statement
				String blockName = tokenUpperText(currentToken);
				if (!supportedBlocks.contains(blockName)) {
					this.warnings.add("Unsupported block: " + blockName);
					// skipBlock reads up to END. The block name of the previous supported block is
					// left in place.
					this.skipBlock();
					// Loop back to start
					continue;
				}
				// skipCommand consumes the rest of the BEGIN command through its semicolon and
				// returns the block's first command.
				currentBlockName = blockName;
				// Skip forward to the next token, which holds the command
				currentToken = this.skipCommand();
			}

			currentCommandName = tokenUpperText(currentToken);
			// The BEGIN and END tokens themselves are passed over here; BEGIN is picked up on the
			// next pass through lastToken. matches() on a literal word is whole-string equality.
			if (currentCommandName.matches("BEGIN") || currentCommandName.matches("END")) {
				// Loop back to start
				continue;
			}
			// Depending on the current block, do something with the valid commands we encounter
			switch (currentBlockName) {
				// Each parse method must consume its command through the closing semicolon, so the
				// next identifier read is the next command's name.
				case "TREES":           this.parseTreeCommand(currentCommandName);
										break;
				case "TAXA":            this.parseTaxaCommand(currentCommandName);
										break;
				case "UNALIGNED":       this.parseDataCommand(currentCommandName);
										break;
				case "DATA":			// fall-through to next statement
				case "CHARACTERS":      this.parseCharactersCommand(currentBlockName, currentCommandName);
										break;
				// A command met before any supported BEGIN lands here and ends the import with
				// IllegalStateException rather than ParseException.
				default:        throw new IllegalStateException("Block " + currentBlockName + " is illegal.");
			}
		}

		// Build up PhyloTrees possibly containing Sequences
		this.buildTrees(applicationContext);
	}

	private void parseTaxaCommand(String currentCommandName) throws IOException, ParseException {
		Token tn;
		switch (currentCommandName) {
			case "DIMENSIONS":  // DIMENSIONS tokens of this type occur as '[SUBCOMMAND]=[AUX]', followed by space or semicolon
								tn = this.tokenizer.nextToken();
								while (true) {
									if (tn.getType() == Token.SEMI) {
										break;
									}
									// Integer.parseInt throws the unchecked NumberFormatException
									// on a non-numeric value, not ParseException.
									if (this.isToken(tn, "ntax")) {
										// NTAX format is 'ntax=number', so we skip the equal token, and grabs the second one
										this.taxaCount = Integer.parseInt((String)this.tokenizer.nextIdToken().getValue());
									} else {
										this.warnUnsupportedSubcommand("TAXA", "DIMENSIONS", tokenUpperText(tn));
									}
									// Step to next token
									tn = this.tokenizer.nextToken();
								}
								break;
			case "TAXLABELS":   // This should set up a list of all taxa labels
								tn = this.tokenizer.nextIdToken();
								// As long as no semicolon found
								while (tn.getType() != Token.SEMI) {
									// Add the taxon to our list of all taxa
									this.taxonLabels.add(tn.toString());
									// Labels are stored raw, underscores kept, matching the raw
									// token text compared in TREE and MATRIX. The inner loop steps
									// over commas, line ends and other non-identifier tokens.
									do {
										tn = this.tokenizer.nextToken();
									} while (tn.getType() != Token.SEMI && !this.tokenizer.isIdToken(tn.getType()));
								}

								// Checked only if a DIMENSIONS command set NTAX earlier. Repeated
								// TAXLABELS commands add to the same list.
								if (this.taxonLabels.size() != this.taxaCount && this.taxaCount != -1) {
									throw new ParseException("Number of labels in TAXLABELS (" + this.taxonLabels.size()
											+ ") does not correspond to NTAX (" + this.taxaCount + ").", 0);
								}
								break;
			default:            this.warnUnsupportedCommand("TAXA", currentCommandName);
		}
	}

	private void parseTreeCommand(String currentCommandName) throws IOException, ParseException {
		Token tn;
		switch (currentCommandName) {
			// The TRANSLATE tokens are mapped into our translateMap map
			// Format is pairs of subsequent identifier tokens: label followed by the name it stands for
			case "TRANSLATE":	String waitOne = null;
								// Non-identifier tokens such as commas are ignored. A trailing
								// unpaired label is dropped, and a repeated label overwrites the
								// earlier mapping.
								tn = this.tokenizer.nextToken();
								while (true) {
									if (tn.getType() == Token.SEMI) {
										break;
									}
									if (this.tokenizer.isIdToken(tn.getType())) {
										if (waitOne == null) {
											waitOne = tokenValue(tn);
										} else {
											// Extract value of current and previous token
											String waitOneValue = tokenValue(tn);    // This is the value
											String waitTwoValue = waitOne;           // This is the label
											this.translateMap.put(waitTwoValue, waitOneValue);
											waitOne = null;
										}
									}
									tn = this.tokenizer.nextToken();
								}
								break;
			case "TREE":
			{
				String treeName;
				// The format of a tree command is: 'tree *NAME = newick-description;'
				// Extract the next token
				tn = this.tokenizer.nextToken();
				Token lastToken = new Token(Token.UNDEF);       // Must be initialised so it is not null
				// We step past the asterisk that may have came before the tree name
				if (tn.toString().equals("*")) { tn = this.tokenizer.nextToken(); }
				// Now, the next token should be our treeName
				if (!this.tokenizer.isIdToken(tn.getType())) {
					throw new ParseException("Malformed Nexus Format. Tree name is missing, but found: " + tn.getValue(), 0);
				}
				// Unquoted names get underscores turned into spaces. Every tree parsed from this
				// command receives this name.
				treeName = tokenText(tn);
				// Verify that our assignment format [NAME EQ VALUE] is keeping up
				Token.checkToken(this.tokenizer.nextToken(), Token.EQUAL, "Malformed Nexus Format. Tree name should be a single token followed by an equal sign. "
						+ "Names consisting of multiple words should be quoted:");
				// From now on, just proceed until the semicolon
				tn = this.tokenizer.nextToken();
				StringBuffer treeBuffer = new StringBuffer();
				while (tn.getType() != Token.SEMI) {
					boolean looksLikeBranchValue = false;
					// Tokens other than colons, commas, parentheses, identifiers, numbers and
					// quotes add nothing, so line breaks inside a tree are dropped.
					String s = this.tokenValue(tn);
					String st = tn.toString();
					if (this.tokenizer.isIdToken(tn.getType())) {
						// A number following a colon or closing parenthesis is a branch length or support value, not a node name
						if (lastToken.getType() == Token.COLON || lastToken.getType() == Token.RPAREN) {
							if (NewickParser.isDouble(st)) {
								looksLikeBranchValue = true;
							}
						}
						// Names that are not taxon labels are looked up in the translate table,
						//   or else used as a 1-based index into the taxon labels
						if (!this.taxonLabels.contains(st) && !looksLikeBranchValue) {
							// With TAXLABELS A B C, a node "2" becomes B, while "0", "4" or "-1"
							// lie outside 1..NTAX and stay as written. Names already in the label
							// list are never translated.
							if (this.translateMap.containsKey(st)) {
								s = this.quoteIfNeeded(this.translateMap.get(st));
							} else if (st.matches("-?\\d+")) {
								int remapIndex = Integer.parseInt(st);
								if (this.taxaCount >= remapIndex && remapIndex >= 1) {
									s = this.quoteIfNeeded(this.taxonLabels.get(remapIndex - 1));
								}
							}
						}
						// Quoted tokens keep their quotes in the Newick string
						if (tn.getType() == Token.SINGLEQUOTE || tn.getType() == Token.DOUBLEQUOTE) {
							s = tn.getType().toString() + s + tn.getType().toString();
						}
					}
					treeBuffer.append(s);

					lastToken = tn;
					tn = this.tokenizer.nextToken();
				}
				// The loop stops before the semicolon, so the Newick terminator is appended here.
				treeBuffer.append(";");
				// Name and buffer are added together to keep their shared index.
				this.treeNames.add(treeName);
				this.treeBuffers.add(treeBuffer);

			}
				break;
			// Peeking does not consume the token; the warning then skips to the semicolon.
			default:        Token tNext = this.tokenizer.peekNextToken();
							String messageAddition = "";
							// If the next token is an equal sign, the 'tree' command is probably missing
							if (tNext.getType() == Token.EQUAL) {
								messageAddition = "Looks like the TREE command is missing. ";
							}
							this.warnUnsupportedCommandDetail("TREES", currentCommandName, messageAddition);
		}
	}

	private void parseDataCommand(String currentCommandName) throws IOException, ParseException {
		switch (currentCommandName) {
			// formatSettings is shared by all blocks, so a MATRIX without its own FORMAT uses the
			// FORMAT read last; before any FORMAT it is null.
			case "FORMAT":      this.formatSettings = this.parseFormatSettings(this.tokenizer, "UNALIGNED");
								// Unaligned blocks are set up as not aligned, since the contents will vary in length
								this.formatSettings.aligned = false;
								break;
			// Unaligned rows have gap and missing symbols stripped rather than mapped to '-'.
			case "MATRIX":      this.createSequenceObjects(this.parseSequenceMatrix(this.tokenizer, this.formatSettings), this.formatSettings);
								break;
			default:
								this.warnUnsupportedCommand("UNALIGNED", currentCommandName);
		}
	}


	private void parseCharactersCommand(String currentBlockName, String currentCommandName) throws IOException, ParseException {
		switch (currentCommandName) {
			case "DIMENSIONS":
					Token tn = this.tokenizer.nextToken();
					// Loop through all tokens that are part of the DIMENSIONS command
					while (true) {
						if (tn.getType() == Token.SEMI) {
							break;
						}

						if (this.isToken(tn, "nchar")) {
							// NCHAR format is 'nchar=number', so we skip the equal token, and grabs the second one
							this.charCount = Integer.parseInt((String)this.tokenizer.nextIdToken().getValue());
						} else {
							this.warnUnsupportedSubcommand(currentBlockName, "DIMENSIONS", tokenUpperText(tn));
						}
						// Step to next token
						tn = this.tokenizer.nextToken();
					}
					break;
			case "FORMAT":      this.formatSettings = this.parseFormatSettings(this.tokenizer, currentBlockName);
								// Characters blocks are set up as aligned
								this.formatSettings.aligned = true;
								break;
			// NCHAR is required because a non-interleaved row ends only when NCHAR characters have
			// been read.
			case "MATRIX":      if (this.charCount == -1) {
									throw new ParseException("NCHAR needs to be specified in the " + currentBlockName + " block.", 0);
								}
								this.addAlignment(this.parseAlignmentMatrix(this.tokenizer, this.formatSettings), this.formatSettings);
								break;
			default:            this.warnUnsupportedCommand(currentBlockName, currentCommandName);
		}
	}

	private void buildTrees(ApplicationContext applicationContext) throws ParseException, IOException {
		int i = 0;
		PhyloTreeFactory phylotreeFactory = new PhyloTreeFactory();
		// Loop through all tree NAMES
		for (String name : this.treeNames) {
			// i follows the name loop and relies on names and buffers having equal length.
			StringBuffer newickSB = this.treeBuffers.get(i++);
			// One Newick string may yield several trees; all of them get this name.
			List<PhyloTree> treesFound = phylotreeFactory.getTreeFromNewick(newickSB.toString());
			// Add history item to all imported trees
			for (PhyloTree tree : treesFound) {
				tree.startNoUndoBlock();
				tree.clearHistory();
				tree.addHistory(new HistoryEntry("Tree imported from NEXUS format", applicationContext));
				tree.endNoUndoBlock();
			}
			// Set the name of all freshly imported trees
			for (PhyloTree tree : treesFound) {
				tree.setName(name);
			}
			// Store all trees in our locally maintained list
			this.trees.addAll(treesFound);
		}
		// Check to see number of alignments.
		if(this.alignments.size() == 0) {
			// Without a kept alignment the trees are returned without sequences.
			return;
		} else if (this.alignments.size() > 1) {
			// Only the first alignment is used
			this.warnings.add("Multiple alignments found. The first one will be used to assign sequences in the tree(s).");
		}

		Alignment alignment = this.alignments.get(0);

		// Fetch the names of the alignment at this point, to speed up the sequence assignment process
		List<String> alignmentNames = this.getSequenceNames(alignment);

		this.assignSequencesToNodes(alignment, alignmentNames);
	}

	/**
	 * Fetches the sequence names of an alignment
	 */
	private List<String> getSequenceNames(Alignment alignment) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			names.add(alignment.getSequence(i).getName());
		}
		return names;
	}

	/**
	 * Assign sequences from the alignment to the corresponding tree nodes.
	 */
	private void assignSequencesToNodes(Alignment alignment, List<String> alignmentNames) {
		PhyloNode node;
		// Loop through all trees
		for (PhyloTree tree : this.trees) {
			// Loop through all nodes of this tree
			for (int n = 0; n < tree.getNodeCount(); n++) {
				node = tree.getNode(n);
				// And assign a sequence to each node
				try {
					// A name missing from the alignment gives index -1, and this code expects
					// getSequence to reject it with IndexOutOfBoundsException.
					node.setSeq(alignment.getSequence(alignmentNames.indexOf(node.getSeqName())));
				} catch (IndexOutOfBoundsException e) {
					// Also try looking up the name with underscores = spaces; See: restoreUnderscores()
					try {
						// Alignment names from unquoted tokens have spaces, so a node named
						// Homo_sapiens is retried as Homo sapiens. Nodes still unmatched keep no
						// sequence.
						node.setSeq(alignment.getSequence(alignmentNames.indexOf(restoreUnderscores(node.getSeqName()))));
					} catch (IndexOutOfBoundsException ex) {
						// no sequence found ...
					}
				}
			}
		}
	}

	/**
	 * Numerical node names are not considered names by the Newick parser unless
	 * they are wrapped in single quotes.
	 *
	 * @param s The name or identifier to be parsed.
	 * @return The quoted string (if the name contained a double) else the plain name
	 */
	private String quoteIfNeeded(String s) {
		// "7" becomes "'7'", while "A7" is returned unchanged.
		if (NewickParser.isDouble(s)) {
			return "\'" + s + "\'";
		} else {
			return s;
		}
	}

	private Alphabet resolveAlphabet(FormatCommand fc) throws ParseException {
		Alphabet alphabet;
		// Any datatype other than RNA or PROTEIN, DNA included, gives the DNA alphabet.
		String alphaType = AlphabetTools.DNATYPE;
		switch (fc.datatype) {
			case "RNA":                 alphaType = AlphabetTools.RNATYPE;
										break;
			case "PROTEIN":             alphaType = AlphabetTools.PROTEINTYPE;
										break;
		}
		alphabet = AlphabetTools.getAlphabet(alphaType);

		// Check if symbols lie within the range of the alphabet
		for (char s : this.symbols) {
			// symbols collects SYMBOLS from every FORMAT in the file and is never cleared, so each
			// one must belong to this block's alphabet.
			if(alphabet.getSymbolIndex(s) == -1) {
				throw new ParseException("Found unsupported symbol: " + s, 0);
			}
		}

		return alphabet;
	}

	private void createSequenceObjects(NexusMatrixData alignmentLike, FormatCommand fc) throws ParseException {

		Map<String, Sequence> sMap = alignmentLike.getSequences();
		Alphabet alphabet = this.resolveAlphabet(fc);
		SequenceList sl = null;
		// More than one sequence goes into a single list, exactly one is added on its own, and an
		// empty matrix adds nothing.
		if(sMap.size() > 1) {
			if(alphabet.getType().equals(AlphabetTools.PROTEINTYPE)) {
				sl = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
				sl.startNoUndoBlock();
				sl.setName("Imported protein sequence list");
			} else {
				sl = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
				sl.startNoUndoBlock();
				sl.setName("Imported nucleotide sequence list");
			}
		}
		for (Sequence s : sMap.values()) {
			s.startNoUndoBlock();
			s.setDescription("");
			s.setLatinName("");
			s.setCommonName("");
			s.setTaxonomy("");
			s.addHistory(new HistoryEntry("Imported from Nexus format", this.applicationContext));
			s.endNoUndoBlock();

			if(sl != null) {
				sl.addSequence(s);
			} else {
				this.clcObjects.add(s);
			}
		}
		if(sl != null) {
			sl.addHistory(new HistoryEntry("Imported from Nexus format", this.applicationContext));
			sl.endNoUndoBlock();
			this.clcObjects.add(sl);
		}
	}

	private void addAlignment(NamedAlignmentBuilder nab, FormatCommand fc) {
		Alignment a = nab.build();
		// An alignment with no sequences is not kept, so the alignment list only holds non-empty
		// ones.
		if(a.getSequenceCount() == 0) {
			a.increaseUsage();
			a.decreaseUsage();
			return;
		}
		a.startNoUndoBlock();
		a.startNoChildHistoriesBlock();
		for (int i = 0; i < a.getSequenceCount(); i++) {
			a.getSequence(i).addHistory(new HistoryEntry("Imported sequence in Nexus alignment", this.applicationContext));
		}
		a.endNoChildHistoriesBlock();
		a.addHistory(new HistoryEntry("Imported Nexus alignment", this.applicationContext));
		a.endNoUndoBlock();
		this.alignments.add(a);
	}

	/**
	 * Removes the gap and missing symbols from the sequence text.
	 */
	private String resolveMatchChar(FormatCommand fc, String s) {
		// Only the first character of each symbol is used. With gap '-' and missing '?', "AC-G?T"
		// becomes "ACGT".
		if(fc.gapSymbol.length() > 0) {
			s = stripChar(s, fc.gapSymbol.charAt(0));
		}
		if(fc.missingSymbol.length() > 0) {
			s = stripChar(s, fc.missingSymbol.charAt(0));
		}
		return s;
	}

	private String stripChar(String s, char c) {
		StringBuffer sb = new StringBuffer(s.length());
		int start = 0;
		int index = s.indexOf(c);
		if (index < 0) {
			return s;
		}
		// For "A-C-" and '-', "A" then "C" are copied and start reaches the end, giving "AC". A
		// missing next index becomes s.length(), so a trailing segment is still copied.
		while (start < s.length()) {
			sb.append(s.substring(start, index));
			start = index + 1;
			index = s.indexOf(c, start);
			if (index < 0) {
				index = s.length();
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the gap and missing symbols in the sequences.
	 * CLC uses the '-' character for both gap and undefined.
	 */
	private String replaceGapChars(FormatCommand fc, String s) {
		// If gap character is not already dash
		if (!fc.gapSymbol.equals("-") && fc.gapSymbol.length() > 0) {
			// Gap and missing both become '-', so they cannot be told apart afterwards. With
			// missing '?', "A?C" becomes "A-C".
			s = s.replace(fc.gapSymbol.charAt(0), '-');
		}
		// If 'missing' is also not dash; Notice that 'missing' is undefined/Uncertain sequence
		if (!fc.missingSymbol.equals("-") && fc.missingSymbol.length() > 0) {
			s = s.replace(fc.missingSymbol.charAt(0), '-');
		}
		return s;
	}

	/**
	 * Returns the live internal list, so changes made by a caller are seen by this importer.
	 */
	public List<PhyloTree> getTrees() {
		return this.trees;
	}

	public List<ClcObject> getClcObjects() {
		return this.clcObjects;
	}

	public List<Alignment> getAlignments() {
		return this.alignments;
	}

	/**
	 * Parses a 'FORMAT' command. At the end of the method, the tokenizer has consumed the
	 * closing semicolon of the format line.
	 */
	private FormatCommand parseFormatSettings(Scanner tokenizer, String block) throws IOException {
		Token t = tokenizer.nextToken();
		String sUpper = tokenUpperText(t);
		FormatCommand fc = new FormatCommand();
		// As long as the token is not a semicolon
		while (t.getType() != Token.SEMI) {
			switch (sUpper) {
				case "DATATYPE":    fc.datatype = tokenUpperText(tokenizer.nextIdToken());
									break;
				case "GAP":			fc.gapSymbol = tokenizer.nextIdToken().toString();
									break;
				case "MISSING":		fc.missingSymbol = tokenizer.nextIdToken().toString();
									break;
				case "MATCHCHAR":	fc.matchSymbol = tokenizer.nextIdToken().toString();
									break;
				case "SYMBOLS":		// The symbols are placed within a string
									// SYMBOLS="A C G T" yields A, C, G and T; an unspaced "ACGT"
									// is one piece and yields only A.
									String rawAlphabet = tokenizer.nextIdToken().toString();
									for (String idString : rawAlphabet.split("\\s+")) {
										// Grab the first character, and add it to our list
										if(idString.length() > 0) {
											this.symbols.add(idString.charAt(0));
										}
									}
									break;
				// INTERLEAVE takes no value; its presence alone sets the flag.
				case "INTERLEAVE":  fc.interleaved = true;
									break;
				default:            this.warnUnsupportedSubcommand(block, "FORMAT", sUpper);
			}
			// Et-voila, check the next token
			t = tokenizer.nextToken();
			sUpper = tokenUpperText(t);
		}
		return fc;
	}

	private void checkUnsupportedSymbol(Token t, String taxon) throws ParseException {
		// Braces and parentheses are ordinary characters to the tokenizer, so they arrive as
		// separate tokens between sequence pieces.
		if(t.getType() == Token.LCURL || t.getType() == Token.RCURL) {
			throw new ParseException("Polymorphic sites are not supported. Found polymorphic sites in the"
					+ " sequence for taxon " + taxon + ".", 0);
		}
		if(t.getType() == Token.LPAREN || t.getType() == Token.RPAREN) {
			throw new ParseException("Uncertain sites are not supported. Found uncertain sites in the"
					+ " sequence for taxon " + taxon + ".", 0);
		}
	}

	private void checkSequenceSymbols(Alphabet alphabet, String s,
		String taxon, boolean unknownAndGaps) throws ParseException {
		String alphabetSymbols = AlphabetTools.verifyToAlphabet(s, alphabet, unknownAndGaps);
		// A non-null result lists the symbols outside the alphabet. Gaps and unknowns are accepted
		// only when the caller passes true, as aligned data does; unaligned data has them stripped
		// first.
		if (alphabetSymbols != null) {
			throw new ParseException("The sequence for taxon " + taxon + " contains undefined symbols: "
					+ alphabetSymbols, 0);
		}
	}

	private NexusMatrixData parseSequenceMatrix(Scanner tokenizer, FormatCommand fc) throws IOException, ParseException {
		Alphabet alphabet = resolveAlphabet(fc);
		NexusMatrixData data = new NexusMatrixData(alphabet);
		Token taxonToken;
		Token seqToken = new Token(Token.UNDEF);
		String name;
		String seq;

		while (seqToken.getType() != Token.SEMI) {
			// Always try to grab the next identifier token
			taxonToken = tokenizer.nextIdToken();
			// Since the sequence name/taxa id is a token, we need to extract its value
			name = tokenText(taxonToken);

			while (true) {
				// Grab the next token within this sequence
				seqToken = tokenizer.nextToken();

				// Non-ID tokens inside a row are ignored unless they are braces or parentheses.
				if (seqToken.getType() == Token.ID) {
					seq = this.resolveMatchChar(fc, seqToken.toString());

					// Check here if the value is part of the accepted symbol range of the alphabet
					this.checkSequenceSymbols(alphabet, seq, name, false);

					data.addSequence(name, seq);

				} else {
					this.checkUnsupportedSymbol(seqToken, name);
				}
				if (seqToken.getType() == Token.SEMI) {
					break;
				}
				// A non-interleaved entry ends at a comma, an interleaved one at the end of the line
				if (!fc.interleaved && seqToken.getType() != Token.COMMA) {
					continue;
				}
				if (fc.interleaved && seqToken.getType() != Token.EOL) {
					continue;
				}
				break;
			}
			// Step onto the semicolon if it comes next, which ends the matrix
			if (tokenizer.peekNextToken().getType() == Token.SEMI) {
				// Consuming the semicolon ends the outer loop; otherwise the next identifier
				// starts a new entry.
				seqToken = tokenizer.nextToken();
			}
		}

		data.finish();
		return data;
	}

	private NamedAlignmentBuilder parseAlignmentMatrix(Scanner tokenizer, FormatCommand fc) throws IOException, ParseException {
		char matchSymbol;
		if (fc.matchSymbol.length() > 0) {
			matchSymbol = fc.matchSymbol.charAt(0);
		} else {
			// With no MATCHCHAR the symbol is '\0', so removing it before the symbol check leaves
			// ordinary text unchanged.
			matchSymbol = '\0';
		}

		// Let us head into the MATRIX subcommand
		Alphabet alphabet = this.resolveAlphabet(fc);
		NamedAlignmentBuilder nab = new NamedAlignmentBuilder(alphabet);
		String name;
		String seq;
		Token taxonToken;
		int seqCounter;
		Token seqToken;
		// Taxon labels in the order they occur in the matrix
		List<String> droppedTaxa = new ArrayList<String>();

		seqToken = new Token(Token.UNDEF);
		while (seqToken.getType() != Token.SEMI) {
			// Always try to grab the next identifier token
			taxonToken = tokenizer.nextIdToken();
			// Since the sequence name/taxa id is a token, we need to extract its value
			name = tokenText(taxonToken);
			// name is the display form with underscores turned into spaces and goes to the
			// builder; taxonLabel is the raw form compared with TAXLABELS.
			String taxonLabel = taxonToken.toString();

			seqCounter = 0;
			while (true) {
				// If interleaved, this will be the EOL, else it will be the continuing token...
				seqToken = tokenizer.nextToken();

				// Each piece is gap-mapped and then checked with match symbols removed, since
				// those are not alphabet symbols. The builder receives the piece with its match
				// symbols unchanged.
				if (seqToken.getType() == Token.ID) {
					// Clc API knows what gap symbols to use when interpreting strings ...
					seq = this.replaceGapChars(fc, seqToken.toString());

					// Check here if the value is part of the accepted symbol range of the alphabet
					this.checkSequenceSymbols(alphabet, seq.replace(String.valueOf(matchSymbol), ""), name, true);

					// Put the (possibly match-charactered) sequence into the builder
					nab.addSequence(name, seq, matchSymbol);

					seqCounter += seq.length();

					// Each taxon is recorded once, at its first row, so interleaved repeats do not
					// duplicate it.
					if(!droppedTaxa.contains(taxonLabel))
							droppedTaxa.add(taxonLabel);

					// Unknown labels are only accepted while the TAXLABELS list is incomplete
					if(!this.taxonLabels.contains(taxonLabel)) {
						// Once the label list holds NTAX entries, an unseen label is an error.
						// While the list is shorter, or NTAX is unset (-1, which no size equals),
						// the label is appended.
						if(this.taxonLabels.size() == this.taxaCount) {
							throw new ParseException("Taxon label " + taxonLabel + " was not specified as part of TAXLABELS in TAXA block.", 0);
						} else {
							this.taxonLabels.add(taxonLabel);
						}
					}

				} else {
					this.checkUnsupportedSymbol(seqToken, taxonLabel);
				}

				if (seqToken.getType() == Token.SEMI) {
					break;
				}
				// A non-interleaved sequence ends when NCHAR characters are read, an interleaved one at the end of the line
				if (!fc.interleaved && seqCounter < this.charCount) {
					continue;
				}
				if (fc.interleaved && seqToken.getType() != Token.EOL) {
					continue;
				}
				break;
			}

			// Only non-interleaved rows are length-checked, since an interleaved line holds just
			// part of a row. A row that overshoots, e.g. 12 characters for NCHAR=10, fails here.
			if (seqToken.getType() == Token.ID && seqCounter != this.charCount) {
				if (!fc.interleaved) {
					throw new ParseException("The sequence length (" + seqCounter
							+ ") for taxon " + taxonLabel + " is different"
							+ " than NCHAR (" + this.charCount + ").", 0);
				}
			}

			// This step past current token should place us on top of the semicolon
			if (tokenizer.peekNextToken().getType() == Token.SEMI) {
				seqToken = tokenizer.nextToken();
			}
		}

		// Without an earlier alignment, the taxa of this matrix become the taxon labels
		if (this.alignments.size() == 0) {
			// While no alignment has been kept yet, this matrix replaces the taxon labels with its
			// own taxa, in order of first appearance, and resets NTAX to match. Numeric names in
			// any later TREE then resolve against matrix order. Trees are translated as they are
			// parsed, so a TREES block placed before the labels and matrix leaves numeric names as
			// written.
			this.taxonLabels = droppedTaxa;
			this.taxaCount = this.taxonLabels.size();
		}

		return nab;
	}

	/**
	 * Returns the text of a token. Quoted tokens are returned as they are,
	 * other tokens have their underscores converted, see restoreUnderscores().
	 */
	static String tokenText(Token t) {
		String s = (String)t.getValue();
		return (t.getType() == Token.SINGLEQUOTE || t.getType() == Token.DOUBLEQUOTE) ? s : restoreUnderscores(s);
	}

	/**
	 * Replaces the double underscores with '!!', then underscores with spaces, then
	 * the '!!' with underscores.
	 */
	static String restoreUnderscores(String s) {
		// "Homer__Simpson" becomes "Homer_Simpson" and "Homo_sapiens" becomes "Homo sapiens".
		// "a___b" becomes "a_ b", and a literal "!!" in the input also comes out as "_".
		return s.replaceAll("__", "!!").replaceAll("_", " ").replaceAll("!!", "_");
	}

	private Token skipBlock() throws IOException {
		Token tn = this.tokenizer.nextIdToken();
		while (true) {
			// We are at the end of the loop if the current token is equal to END
			if (this.isToken(tn, "END")) {
				break;
			}
			// Let us try to get the next token
			tn = this.tokenizer.nextIdToken();
		}

		return tn;
	}

	private Token skipCommand() throws IOException {
		// Consumes through the next semicolon, then returns the following identifier.
		Token tn = this.tokenizer.nextToken();
		while (true) {
			// We are at the end of the loop if the current token is equal to SEMICOLON
			if (tn.getType() == Token.SEMI) {
				break;
			}
			// Let us try to get the next token
			tn = this.tokenizer.nextToken();
		}

		// Step to next..
		return this.tokenizer.nextIdToken();
	}

	/**
	 * @return The token value as text for colons, commas, parentheses, identifiers, numbers and quoted tokens;
	 *         "" for any other token or when the token has no value.
	 */
	private String tokenValue(Token t) {
		TokenConst tn = t.getType();
		Object v = t.getValue();
		// Return the empty string if no value
		if (v == null) {
			return "";
		}
		if(tn == Token.COLON || tn == Token.COMMA || tn == Token.LPAREN || tn == Token.RPAREN ||
		        tn == Token.ID || tn == Token.NUMBER || tn == Token.SINGLEQUOTE || tn == Token.DOUBLEQUOTE) {
			return v.toString();
		}
		return "";
	}

	private boolean isToken(Token t, String correctToken) {
		return t.toString().toLowerCase().equals(correctToken.toLowerCase());
	}

	private void warnUnsupportedCommand(String block, String command) throws IOException {
		this.warnUnsupportedCommandDetail(block, command, "");
	}

	private void warnUnsupportedCommandDetail(String block, String command, String detail) throws IOException {
		this.warnings.add("Line " + this.tokenizer.getLineNumber() + ": Unsupported command in " + block + " block: " + command
				+ ". " + detail + "Skipping until next semicolon.");
		// Skipping to the semicolon keeps the stream positioned at the next command.
		this.tokenizer.skipToSemicolon();
	}

	private void warnUnsupportedSubcommand(String block, String command, String subcommand) throws IOException {
		this.warnings.add("Line " + this.tokenizer.getLineNumber() + ": Unsupported subcommand in " + command
				+ " command in " + block + " block: " + subcommand + ".");
		// Skipping the assignment keeps the unknown subcommand's value from being read as another
		// subcommand.
		this.tokenizer.skipAssignment();
	}

	private static String tokenUpperText(Token t) {
		return toUpperText(t.toString());
	}

	private static String toUpperText(String s) {
		// A fixed locale keeps the result independent of the default locale; under a Turkish
		// locale 'i' would upper-case to a dotted capital and names such as TAXLABELS would not
		// match.
		return s.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Get potentional warnings gathered during import.
	 *
	 * @return The list of warnings
	 */
	@Override
	public List<String> getWarnings() {
		// Callers get a read-only snapshot that later warnings do not change.
		return Collections.unmodifiableList(new ArrayList<String>(this.warnings));
	}
}
