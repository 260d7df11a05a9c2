/*
 * Parses one Newick tree from a character stream into a PhyloTree, using a scanner whose word
 * characters are set up for names and numbers. parse chooses between a bracketed clade and a lone
 * node at the root. Recursive descent then runs through parseClade, parseChildren and parseNode,
 * which call each other for nested brackets. Numeric labels are collected in bootstrapByNode
 * during descent. They become a "Bootstrap" branch annotation only after the whole tree, including
 * the closing semicolon, has been read. The map is shared by every call on one parser instance.
 */
package com.zalvevio.baseimplementation.importplugins;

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

public class NewickParser {

	private final ApplicationContext context;
	private final Scanner scanner;
	/**
	 * Holds the numeric labels met while parsing, keyed by their node; parse reads it back by node
	 * index once all nodes exist.
	 */
	private final HashMap<PhyloNode, String> bootstrapByNode = new HashMap<PhyloNode, String>();

	public NewickParser(Reader reader, ApplicationContext context) {
		this.context = context;
		this.scanner = new GeneralScanner(reader) {

			@Override
			protected void init() {
				// After the reset, only the listed characters form words, so a label like 1.5e-3
				// or A_b/2 is one token; the two quote characters delimit quoted names, and only
				// the space is declared whitespace.
				st.resetSyntax();
				st.wordChars('*', '*');
				st.wordChars('|', '|');
				st.wordChars('_', '_');
				st.wordChars('-', '-');
				st.wordChars('+', '+');
				st.wordChars('.', '.');
				st.wordChars('0', '9');
				st.wordChars('a', 'z');
				st.wordChars('A', 'Z');
				st.wordChars('/', '/');
				st.wordChars(160, 255);
				st.quoteChar('"');
				st.quoteChar('\'');
				st.whitespaceChars(' ', ' ');
				st.eolIsSignificant(false);
			}
		};
	}

	/**
	 * Returns null for empty input; otherwise the tree is built with undo off, and its history is
	 * cleared and replaced by one import entry. Example: (A:0.1,B:0.2)95:0.3; gives a root with
	 * leaves A and B, bootstrap 95 on the root and root branch length 0.3.
	 */
	public PhyloTree parse() throws ParseException, IOException {

		if (scanner.peekNextToken().getType() == Token.EOF) {
			return null;
		}

		PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
		tree.undoDisabledStart();
		Token tok = scanner.peekNextToken();
		if (tok.getType() == Token.UNDEF) {
			throw new ParseException("Malformed Newick.",0);
		}

		// Both branches create the root first; a leading bracket means a clade, and anything else
		// means a single labelled node.
		if (scanner.peekNextToken().getType() == Token.LPAREN) {
			tree.setRoot(new PhyloNode(tree));
			parseClade(scanner,tree.getRoot());
		} else {
			tree.setRoot(new PhyloNode(tree));
			parseNode(scanner,tree.getRoot());
		}

		Token token = scanner.nextToken();
		checkToken(token, Token.SEMI);
		// A tree holding only a root, such as the input A;, is rejected as malformed.
		if (tree.getNodeCount() <= 1) {
			throw new ParseException("Malformed newick",0);
		}

		// Bootstrap values are added as annotations once the whole tree is parsed

		ArrayAnnotationData aad = new ArrayAnnotationData(tree, tree.getNodeCount());
		// The annotation array is indexed by node position, so this pass needs the finished tree.
		for (int i = 0; i < tree.getNodeCount(); i++) {
			PhyloNode node = tree.getNode(i);
			String bootStrapString = bootstrapByNode.get(node);
			if (bootStrapString != null) {
				aad.setAnnotation("Bootstrap", i, bootStrapString);
			}
		}
		tree.addAnnotation("branch", aad);
		tree.undoDisabledEnd();
		tree.clearHistory();
		HistoryEntry he = new HistoryEntry("Tree imported from newick format", context);
		tree.addHistory(he);
		return tree;
	}

	/**
	 * Consumes "(", the comma-separated children and ")", then lets parseNode read the label and
	 * branch length after the closing bracket onto this same node.
	 */
	private void parseClade(Scanner scanner, PhyloNode node) throws ParseException, IOException {
		checkToken(scanner.nextToken(), Token.LPAREN);
		parseChildren(scanner, node);
		checkToken(scanner.nextToken(), Token.RPAREN);
		parseNode(scanner, node);
	}

	/**
	 * Each child is attached to the node before it is parsed, and the loop goes on only while a
	 * comma follows the child just read, so at least one child is always created, even for ().
	 */
	private void parseChildren(Scanner scanner, PhyloNode node) throws ParseException, IOException {
		boolean hasNextChild = true;
		while(hasNextChild) {
			PhyloNode newChild = new PhyloNode(node.getTree());
			node.addChild(newChild);
			parseNode(scanner, newChild);
			if (scanner.peekNextToken().getType() == Token.COMMA) {
				scanner.nextToken();
			} else {
				hasNextChild = false;
			}
		}
	}

	/**
	 * Reads, in order, an optional nested clade, an unquoted label, a double-quoted name, a
	 * single-quoted name, a second unquoted label and an optional ":length"; every part is
	 * optional, so an empty node is accepted.
	 */
	private void parseNode(Scanner scanner, PhyloNode node) throws ParseException, IOException {
		if (scanner.peekNextToken().getType() == Token.LPAREN) {
			parseClade(scanner, node);
		}
		// An unquoted ID that is a number is taken as bootstrap value, otherwise as the node name.
		if (scanner.peekNextToken().getType() == Token.ID) {
			String supposedBootStrap = (String)scanner.nextToken().getValue();
			if (isDoubleLiteral(supposedBootStrap)) {
				bootstrapByNode.put(node, supposedBootStrap);
			} else {
				node.setSeqName(supposedBootStrap);
			}
		}
		if (scanner.peekNextToken().getType() == Token.DOUBLEQUOTE) {
			node.setSeqName((String)scanner.nextToken().getValue());
		}
		if (scanner.peekNextToken().getType() == Token.SINGLEQUOTE) {
			node.setSeqName((String)scanner.nextToken().getValue());
		}
		// This second check catches a label written after a name, as in 'Node one' 80 or A 80,
		// where 80 becomes the bootstrap value.
		if (scanner.peekNextToken().getType() == Token.ID) {
			String supposedBootStrap = null;
			supposedBootStrap = (String)scanner.nextToken().getValue();
			if (isDoubleLiteral(supposedBootStrap)) {
				bootstrapByNode.put(node, supposedBootStrap);
			} else {
				node.setSeqName(supposedBootStrap);
			}
		}
		// The length must be a single word token: 1.5e-3 parses, while a quoted or missing length
		// fails the token check.
		if (scanner.peekNextToken().getType() == Token.COLON) {
			scanner.nextToken(); // consume the ":"
			Token lengthToken = scanner.nextToken();
			checkToken(lengthToken, Token.ID);
			try {
				double branchLength = Double.parseDouble((String)lengthToken.getValue());
				node.setBranchLength(branchLength);
			} catch (NumberFormatException e) {
				throw new ParseException("Malformed branch length"+lengthToken.getValue(), 0 );
			}
		}
	}

	private void checkToken(Token scannedToken, TokenConst expectedToken) throws ParseException {
		Token.checkToken(scannedToken, expectedToken, "Malformed Newick format. Unrecognised symbol:");
	}

	/**
	 * Matches the whole string against the library's double pattern, so 95 and 0.87 count as
	 * numbers while a name like A_1 does not.
	 */
	public static boolean isDoubleLiteral(String s) {
		return StringTools.JAVA_DOUBLE_PATTERN.matcher(s).matches();
	}

}
