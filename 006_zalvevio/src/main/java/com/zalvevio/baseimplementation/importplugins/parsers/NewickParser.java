/*
 * Reads a Newick tree from a character stream into a PhyloTree by recursive descent. parse()
 * creates the root, checks the closing semicolon and finishes the tree. parseNode handles a
 * parenthesised group, parseChildrenList handles its comma-separated members, and parseChild
 * handles the optional label, bootstrap and branch length that may follow any node. Numeric labels
 * are held in the shared nodeMap during descent. They become a per-node "Bootstrap" annotation
 * only once the whole tree exists, because the annotation is indexed by each node's position in
 * the finished tree.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GeneralScanner;
import com.zalvevio.api.clc.io.parser.Scanner;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Parser for trees in Newick format. Newick formatted strings look like this:
 * 
 * "(C:2.0, (A:1.0, B:1.0):1.0);"
 */

public class NewickParser {

	private final Scanner scanner;

	private final ApplicationContext ctx;

	/**
	 * Bootstrap values found for the nodes
	 */
	private final HashMap<PhyloNode, String> nodeMap;

	public NewickParser(Reader reader, ApplicationContext ctx) {
		this.nodeMap = new HashMap<PhyloNode, String>();
		this.ctx = ctx;
		// The syntax is reset first, so any character not listed here, including the parentheses,
		// comma, colon and semicolon, stays a separate symbol. Letters, digits and the listed
		// punctuation join into words such as "1.0" or "A_1", either quote character encloses a
		// quoted name, and only the space character is skipped.
		this.scanner = new GeneralScanner(reader) {

			@Override
			protected void init() {
				this.st.resetSyntax();
				this.st.wordChars((int) '*', (int) '*');
				this.st.wordChars((int) '|', (int) '|');
				this.st.wordChars((int) '_', (int) '_');
				this.st.wordChars((int) '-', (int) '-');
				this.st.wordChars((int) '+', (int) '+');
				this.st.wordChars((int) '.', (int) '.');
				this.st.wordChars('0', '9');
				this.st.wordChars('a', 'z');
				this.st.wordChars('A', 'Z');
				this.st.wordChars((int) '/', (int) '/');
				this.st.wordChars(0xa0, 0xff);
				this.st.quoteChar((int) '\"');
				this.st.quoteChar((int) '\'');
				this.st.whitespaceChars((int) ' ', (int) ' ');
				this.st.eolIsSignificant(false);
			}

		};
	}

	/**
	 * Read tree from reader
	 * 
	 * @return a populated tree, or null if the input is empty
	 * @throws java.text.ParseException
	 * @throws java.io.IOException
	 */
	public PhyloTree parse() throws ParseException, IOException {
		// empty file
		if (this.scanner.peekNextToken().getType() == Token.EOF) {
			// An input with no tokens at all yields null rather than an error.
			return null;
		}
		PhyloTree t = PhyloTreeFactoryFacade.getInstance()
				.createEmptyPhyloTree();
		// Undo stays off while nodes are added; at the end it is switched back on and the history
		// cleared, so the tree starts with just the import entry.
		t.undoDisabledStart();
		if (this.scanner.peekNextToken().getType() == Token.UNDEF) {
			throw new ParseException("Malformed Newick.", 0);
		}

		// A leading parenthesis makes the root an internal node; otherwise the root is read as one
		// labelled node, as in "A:1.0;".
		if (this.scanner.peekNextToken().getType() == Token.LPAREN) {
			t.setRoot(new PhyloNode(t));
			parseNode(this.scanner, t.getRoot());
		} else {
			t.setRoot(new PhyloNode(t));
			parseChild(this.scanner, t.getRoot());
		}
		checkToken(this.scanner.nextToken(), Token.SEMI);

		// A tree holding only the root, such as "A;", is rejected, so a returned tree has at least
		// two nodes.
		if (t.getNodeCount() <= 1) {
			throw new ParseException("Malformed newick", 0);
		}

		// Bootstrap strings are stored at index i as given by getNode, so "(A,B)95;" puts "95" at
		// the index of the node that carried that label.
		ArrayAnnotationData branchData = new ArrayAnnotationData(t,
				t.getNodeCount());
		for (int i = 0; i < t.getNodeCount(); i++) {
			PhyloNode n = t.getNode(i);
			String bootstrap = this.nodeMap.get(n);
			if (bootstrap != null) {
				branchData.setAnnotation("Bootstrap", i, bootstrap);
			}
		}
		t.addAnnotation("branch", branchData);

		t.undoDisabledEnd();
		t.clearHistory();
		HistoryEntry newEntry = new HistoryEntry(
				"Tree imported from newick format", this.ctx);
		t.addHistory(newEntry);
		return t;
	}

	/**
	 * Parse an internal node
	 * 
	 * @param scanner
	 * @param node
	 * @throws ParseException
	 * @throws java.io.IOException
	 */
	private void parseNode(Scanner scanner, PhyloNode node)
			throws ParseException, IOException {
		checkToken(scanner.nextToken(), Token.LPAREN);
		parseChildrenList(scanner, node);
		// After the closing parenthesis, the group's own trailing text, such as ")95:0.3", is read
		// by parseChild.
		checkToken(scanner.nextToken(), Token.RPAREN);

		// Get the node label (or bootstrapvalue)
		parseChild(scanner, node);
	}

	/**
	 * Parse a comma separated list of children of the node
	 */
	private void parseChildrenList(Scanner scanner, PhyloNode node)
			throws ParseException, IOException {
		// Each pass adds a child before parsing it, so "(A,B)" yields two children and "()" still
		// yields one unlabelled child. The loop stops at the first non-comma, leaving the closing
		// parenthesis for parseNode to check.
		while (true) {
			PhyloNode newNode = new PhyloNode(node.getTree());
			node.addChild(newNode);
			parseChild(scanner, newNode);
			if (scanner.peekNextToken().getType() == Token.COMMA) {
				scanner.nextToken(); // consume it!
				continue;
			} else {
				break;
			}
		}
	}

	/**
	 * Parse a node with its label, bootstrap value and branch length
	 */
	private void parseChild(Scanner scanner, PhyloNode node)
			throws ParseException, IOException {
		// A child that opens with a parenthesis is an internal node; its subtree is parsed
		// completely before any trailing label.
		if (scanner.peekNextToken().getType() == Token.LPAREN) {
			parseNode(scanner, node);
		}

		String word;
		// An unquoted word fitting the double pattern is kept as a bootstrap value and any other
		// word becomes the name, so "95" goes to nodeMap and "A_1" to setSeqName.
		if (scanner.peekNextToken().getType() == Token.ID) {
			word = (String) scanner.nextToken().getValue();
			if (isBootstrapValue(word)) {
				this.nodeMap.put(node, word);
			} else {
				node.setSeqName(word);
			}
		}
		// A quoted label is always taken as a name, even when it looks numeric, and a later label
		// replaces an earlier one.
		if (scanner.peekNextToken().getType() == Token.DOUBLEQUOTE) {
			word = (String) scanner.nextToken().getValue();
			node.setSeqName(word);
		}
		if (scanner.peekNextToken().getType() == Token.SINGLEQUOTE) {
			word = (String) scanner.nextToken().getValue();
			node.setSeqName(word);
		}
		// A second unquoted word is checked here so that a quoted name may be followed by a
		// bootstrap value, as in "'A'95".
		if (scanner.peekNextToken().getType() == Token.ID) {
			word = (String) scanner.nextToken().getValue();
			if (isBootstrapValue(word)) {
				this.nodeMap.put(node, word);
			} else {
				node.setSeqName(word);
			}
		}
		if (scanner.peekNextToken().getType() == Token.COLON) {
			Token t = null;
			// The first call consumes the colon and the second must return the word holding the
			// length, so ":1.0" sets 1.0, while ":abc" fails parseDouble and is reported as a
			// ParseException.
			t = scanner.nextToken();
			t = scanner.nextToken();
			checkToken(t, Token.ID);
			try {
				double d = Double.parseDouble((String) t.getValue());
				node.setBranchLength(d);
			} catch (NumberFormatException e) {
				throw new ParseException("Malformed branch length"
						+ t.getValue(), 0);
			}
		}
	}

	private void checkToken(Token token, TokenConst expectedType)
			throws ParseException {
		Token.checkToken(token, expectedType,
				"Malformed Newick format. Unrecognised symbol:");
	}

	/**
	 * 
	 * @param word
	 * @return true if it was likely to be a bootstrap value, otherwise false.
	 */
	public static boolean isBootstrapValue(String word) {
		// matches() requires the whole word to fit the pattern, not just a prefix.
		return StringTools.JAVA_DOUBLE_PATTERN.matcher(word).matches();
	}
}
